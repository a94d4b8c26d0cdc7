/*
 * Checks small helpers under Robolectric, one after another: closing with a suppressed error,
 * ordering addresses by family, pulling a nested intent out of an intent, and setting flags on an
 * install session and on a VPN builder.
 */
package app.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.VpnService;

import com.android.internal.net.VpnConfig;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void closeWithSuppressedKeepsTheFirstError() throws Exception {
        IOException closing = new IOException("close");
        Closeable failing = () -> {
            throw closing;
        };
        // Both arguments null: nothing is closed and nothing is thrown.
        Diagnostics.closeWithSuppressed(null, null);
        try {
            // With no earlier error, the close failure itself propagates, as the very same
            // instance.
            Diagnostics.closeWithSuppressed(failing, null);
            fail();
        } catch (IOException e) {
            assertSame(closing, e);
        }
        IllegalStateException first = new IllegalStateException("first");
        // With an earlier error, the close failure is attached to it as suppressed instead of
        // being thrown.
        Diagnostics.closeWithSuppressed(failing, first);
        assertArrayEquals(new Throwable[] {closing}, first.getSuppressed());
    }

    @Test
    public void addressFamilyComparatorPutsIpv4First() throws Exception {
        // Two IPv6 addresses around one IPv4 address; after sorting with argument 1 the IPv4 one
        // must come first.
        Object[] addresses = {InetAddress.getByName("2001:db8::1"), InetAddress.getByName("192.0.2.1"),
                InetAddress.getByName("2001:db8::2")};
        Arrays.sort(addresses, new AddressFamilyComparator(1));
        assertEquals(InetAddress.getByName("192.0.2.1"), addresses[0]);
    }

    @Test
    public void apiHelpersSetWhatTheyName() {
        Intent inner = new Intent("inner");
        assertSame(inner, IntentExtras.extractIntent(new Intent().putExtra(Intent.EXTRA_INTENT, inner)));
        // An intent without EXTRA_INTENT gives null rather than throwing.
        assertNull(IntentExtras.extractIntent(new Intent()));

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        InstallSessions.setNoUserAction(params);
        assertEquals(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED, params.requireUserAction);

        VpnService.Builder builder = new VpnService().new Builder();
        VpnBuilders.disableMetering(builder);
        // The builder's config sits in its mConfig field, read by reflection; isMetered must be
        // false after disableMetering.
        assertFalse(((VpnConfig) ReflectionHelpers.getField(builder, "mConfig")).isMetered);
    }
}
