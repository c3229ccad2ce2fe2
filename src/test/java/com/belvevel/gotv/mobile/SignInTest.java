package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;

import com.belvevel.gotv.mobile.objects.Functions;

import org.junit.Test;

public class SignInTest extends AppTestBase {
    @Test
    public void goodUserNameAndPasswordLeadHome() {
        signIn("ana", "ana123");
        assertEquals("1001", Functions.GetStorageValue(app(), "ContactId"));
    }
}
