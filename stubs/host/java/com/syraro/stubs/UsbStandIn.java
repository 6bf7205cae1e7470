// Stand-in for a phone's USB device under Robolectric, the app's host here: a loopback device placed in
// Robolectric's ShadowUsbManager, with shadows for its connection and its device id (see README).
package com.syraro.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbStandIn {
  public static final int VENDOR_ID = 0x1209;
  public static final int PRODUCT_ID = 0x0001;

  private UsbStandIn() {}

  /**
   * Plugs in the loopback device at /dev/bus/usb/001/NNN: interface 0 (vendor specific) has bulk
   * IN 0x81 and bulk OUT 0x02, interface 1 (HID) an interrupt IN 0x83.
   */
  public static UsbDevice attach(int deviceNumber, boolean permission) {
    return attach(deviceNumber, permission, PRODUCT_ID);
  }

  /** The same device under another product id, as a second model. */
  public static UsbDevice attach(int deviceNumber, boolean permission, int productId) {
    UsbInterface data = new UsbInterface(0, 0, "Loopback", 0xFF, 0, 0);
    data.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
    UsbInterface hid = new UsbInterface(1, 0, "Status", 0x03, 0, 0);
    hid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
    UsbConfiguration config = new UsbConfiguration(1, "Default", 0x80, 100);
    config.setInterfaces(new UsbInterface[] {data, hid});
    String serial = "SI-" + deviceNumber;
    UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", deviceNumber), VENDOR_ID,
        productId, 0, 0, 0, "Stand-in", "Loopback Bulk Device", "1.00", new UsbConfiguration[] {config},
        serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return serial;
          }
        });
    manager().addOrUpdateUsbDevice(device, permission);
    return device;
  }

  public static void detach(UsbDevice device) {
    manager().removeUsbDevice(device);
  }

  private static ShadowUsbManager manager() {
    return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
  }

  /** Android numbers a device bus x 1000 + device, from its /dev/bus/usb/BBB/DDD name. */
  @Implements(UsbDevice.class)
  public static class DeviceId {
    @Implementation
    protected static int native_get_device_id(String name) {
      String[] parts = name.split("/");
      return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
  }

  /**
   * The device's connection: what goes out on a bulk or interrupt OUT comes back on the next IN; an IN
   * with nothing queued waits its timeout and fails; control requests get no answer.
   */
  @Implements(UsbDeviceConnection.class)
  public static class LoopbackConnection {
    private final LinkedBlockingQueue<byte[]> loop = new LinkedBlockingQueue<>();

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
      return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
      return true;
    }

    @Implementation
    protected boolean setInterface(UsbInterface intf) {
      return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
        int timeout) {
      return -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
        throws InterruptedException {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        loop.put(data);
        return length;
      }
      byte[] data = loop.poll(timeout, TimeUnit.MILLISECONDS);
      if (data == null) {
        return -1;
      }
      int n = Math.min(length, data.length);
      System.arraycopy(data, 0, buffer, offset, n);
      return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
        throws InterruptedException {
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
  }
}
