/*
 * Holds typed references to the five TextViews of one item_network_member row, whose root is a
 * LinearLayout. inflate builds the row and hands its root to bind, which looks up each id in turn
 * and throws at the first one absent, naming it, so a returned instance has no null field.
 * btnCopyIp is typed as a TextView like the others, so only TextView and View methods apply to it.
 */
package com.syraro.usb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syraro.usb.R;

public final class ItemNetworkMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCopyIp;

  @NonNull
  public final TextView tvMemberDot;

  @NonNull
  public final TextView tvMemberIp;

  @NonNull
  public final TextView tvMemberName;

  @NonNull
  public final TextView tvMemberPing;

  private ItemNetworkMemberBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCopyIp,
      @NonNull TextView tvMemberDot, @NonNull TextView tvMemberIp, @NonNull TextView tvMemberName,
      @NonNull TextView tvMemberPing) {
    this.rootView = rootView;
    this.btnCopyIp = btnCopyIp;
    this.tvMemberDot = tvMemberDot;
    this.tvMemberIp = tvMemberIp;
    this.tvMemberName = tvMemberName;
    this.tvMemberPing = tvMemberPing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNetworkMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent with attachToParent false gives the row layout params from that container
   * without adding it. attachToParent true needs a non-null parent, since addView is called on it.
   */
  @NonNull
  public static ItemNetworkMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_network_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNetworkMemberBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first gap: if tv_member_ip and tv_member_ping
      // are both absent, only tv_member_ip is named.
      id = R.id.btn_copy_ip;
      TextView btnCopyIp = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyIp == null) {
        break missingId;
      }

      id = R.id.tv_member_dot;
      TextView tvMemberDot = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberDot == null) {
        break missingId;
      }

      id = R.id.tv_member_ip;
      TextView tvMemberIp = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberIp == null) {
        break missingId;
      }

      id = R.id.tv_member_name;
      TextView tvMemberName = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberName == null) {
        break missingId;
      }

      id = R.id.tv_member_ping;
      TextView tvMemberPing = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberPing == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the bound view is a LinearLayout.
      return new ItemNetworkMemberBinding((LinearLayout) rootView, btnCopyIp, tvMemberDot,
          tvMemberIp, tvMemberName, tvMemberPing);
    }
    // id still holds the id that triggered the break, and getResourceName gives its
    // package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
