/*
 * Holds typed references to the views of one item_usb_device card: a MaterialButton and four
 * TextViews under a CardView root. inflate builds the card and hands its root to bind, which looks
 * up each id in turn and throws at the first missing one, so every field of a returned instance is
 * non-null.
 */
package com.syraro.usb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.syraro.usb.R;

public final class ItemUsbDeviceBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnShareDevice;

  @NonNull
  public final TextView tvDeviceDetails;

  /**
   * A TextView rather than an ImageView, so its content is set through TextView methods.
   */
  @NonNull
  public final TextView tvDeviceIcon;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvShareStatus;

  private ItemUsbDeviceBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnShareDevice, @NonNull TextView tvDeviceDetails,
      @NonNull TextView tvDeviceIcon, @NonNull TextView tvDeviceName,
      @NonNull TextView tvShareStatus) {
    this.rootView = rootView;
    this.btnShareDevice = btnShareDevice;
    this.tvDeviceDetails = tvDeviceDetails;
    this.tvDeviceIcon = tvDeviceIcon;
    this.tvDeviceName = tvDeviceName;
    this.tvShareStatus = tvShareStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUsbDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUsbDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the card's layout params. A true attachToParent adds the card
    // with addView, which throws if parent is null.
    View root = inflater.inflate(R.layout.item_usb_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing id throws with the card already in parent.
    return bind(root);
  }

  @NonNull
  public static ItemUsbDeviceBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Ids are checked in this order; if tv_device_name and tv_share_status are both absent, only
      // tv_device_name is named.
      id = R.id.btn_share_device;
      MaterialButton btnShareDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnShareDevice == null) {
        break missingId;
      }

      id = R.id.tv_device_details;
      TextView tvDeviceDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceDetails == null) {
        break missingId;
      }

      id = R.id.tv_device_icon;
      TextView tvDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIcon == null) {
        break missingId;
      }

      id = R.id.tv_device_name;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_share_status;
      TextView tvShareStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvShareStatus == null) {
        break missingId;
      }

      // The bound view itself must be a CardView, or this cast throws ClassCastException.
      return new ItemUsbDeviceBinding((CardView) rootView, btnShareDevice, tvDeviceDetails,
          tvDeviceIcon, tvDeviceName, tvShareStatus);
    }
    // Reached only by a break, so id is the first missing view's id, shown by its package:id/entry
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
