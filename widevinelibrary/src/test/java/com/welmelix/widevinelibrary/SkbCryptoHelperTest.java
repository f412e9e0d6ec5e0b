/*
 * Checks that SkbCryptoHelper's string encryption round-trips, and that encrypting stores its key
 * in the WelmelixInfo preferences under Stime.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;


import com.selrifen.skb.provider.SkbProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class SkbCryptoHelperTest {

    @Test
    public void encryptedStringDecryptsBackWithTheKeyKeptInPreferences() throws Exception {
        // The provider is absent while getInstance runs and is registered again before the first
        // encryption, so encrypt and decrypt both run with it installed.
        Security.removeProvider(SkbProvider.PROVIDER_NAME);
        Context context = RuntimeEnvironment.getApplication();
        SkbCryptoHelper helper = SkbCryptoHelper.getInstance();
        Security.addProvider(new SkbProvider());

        String encrypted = helper.encryptString(context, "secure time 1765584000");
        assertNotEquals("", encrypted);
        assertNotNull(context.getSharedPreferences("WelmelixInfo", Context.MODE_PRIVATE).getString("Stime", null));
        assertEquals("secure time 1765584000", helper.decryptString(context, encrypted));
    }
}
