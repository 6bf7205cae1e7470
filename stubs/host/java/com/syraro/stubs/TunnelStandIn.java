// Stand-in for the phone's tunnel device under Robolectric, the app's host here, whose
// VpnService.Builder.establish() gives null: with the user's VPN consent, establish() hands back an
// open descriptor as a phone does (see README).
package com.syraro.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class TunnelStandIn {
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
