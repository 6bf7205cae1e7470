/*
 * Holds typed references to the two MaterialButtons and two TextViews of one item_remote_server
 * card, rooted at a CardView. inflate builds the card and passes its root to bind, which checks
 * each id in order and throws at the first missing one, so a returned instance has no null field.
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

public final class ItemRemoteServerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnServerConnect;

  @NonNull
  public final MaterialButton btnServerRemove;

  @NonNull
  public final TextView tvServerAddress;

  @NonNull
  public final TextView tvServerPing;

  private ItemRemoteServerBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnServerConnect, @NonNull MaterialButton btnServerRemove,
      @NonNull TextView tvServerAddress, @NonNull TextView tvServerPing) {
    this.rootView = rootView;
    this.btnServerConnect = btnServerConnect;
    this.btnServerRemove = btnServerRemove;
    this.tvServerAddress = tvServerAddress;
    this.tvServerPing = tvServerPing;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false only gives the card layout params. Attaching is left to
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_remote_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteServerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Order matters only for the error: if tv_server_address and tv_server_ping are both absent,
      // the message names tv_server_address.
      id = R.id.btn_server_connect;
      // The generic lookup result is cast at this assignment, so a view of another class under
      // btn_server_connect throws ClassCastException here.
      MaterialButton btnServerConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnServerConnect == null) {
        break missingId;
      }

      id = R.id.btn_server_remove;
      MaterialButton btnServerRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnServerRemove == null) {
        break missingId;
      }

      id = R.id.tv_server_address;
      TextView tvServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvServerAddress == null) {
        break missingId;
      }

      id = R.id.tv_server_ping;
      TextView tvServerPing = ViewBindings.findChildViewById(rootView, id);
      if (tvServerPing == null) {
        break missingId;
      }

      // Also requires the bound view to be a CardView; any other class fails this cast.
      return new ItemRemoteServerBinding((CardView) rootView, btnServerConnect, btnServerRemove,
          tvServerAddress, tvServerPing);
    }
    // id holds the first missing view's id, turned into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
