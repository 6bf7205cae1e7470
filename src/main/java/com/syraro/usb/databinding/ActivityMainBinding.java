/*
 * Holds typed references to the views of the activity_main layout, so callers reach each one
 * through a field instead of repeated id lookups. Both inflate overloads inflate the layout and
 * pass its root to bind, and bind can also be called on a view already inflated from that layout.
 * Every path ends in the private constructor, which only stores what bind found. bind checks the
 * twenty-two ids one after another and throws at the first one absent, so a returned binding has
 * no null field.
 */
package com.syraro.usb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.syraro.usb.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and reached through getRoot, which returns it typed as
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a TextView, not a MaterialButton, so despite its prefix only TextView and View
   * methods apply to it.
   */
  @NonNull
  public final TextView btnClearLog;

  @NonNull
  public final MaterialButton btnCreateNetwork;

  @NonNull
  public final MaterialButton btnJoinNetwork;

  @NonNull
  public final MaterialButton btnRefreshNetworks;

  @NonNull
  public final MaterialButton btnRefreshUsb;

  @NonNull
  public final MaterialButton btnTabLocal;

  @NonNull
  public final MaterialButton btnTabVpn;

  /**
   * A LinearLayout rather than a button, so anything done to it goes through View or ViewGroup
   * methods.
   */
  @NonNull
  public final LinearLayout btnVpnPower;

  @NonNull
  public final ImageView ivPowerIcon;

  @NonNull
  public final CardView layoutEmptyNetworks;

  @NonNull
  public final LinearLayout layoutTabLocal;

  @NonNull
  public final LinearLayout layoutTabVpn;

  @NonNull
  public final RecyclerView rvLocalDevices;

  @NonNull
  public final RecyclerView rvNetworkRooms;

  @NonNull
  public final ScrollView svLog;

  @NonNull
  public final TextView tvHeaderVpnBadge;

  @NonNull
  public final TextView tvLocalIp;

  @NonNull
  public final TextView tvLogs;

  @NonNull
  public final TextView tvNoUsb;

  @NonNull
  public final TextView tvVpnDeviceName;

  @NonNull
  public final TextView tvVpnStatusLabel;

  @NonNull
  public final TextView tvVpnVirtualIp;

  /**
   * Private, so instances come only from bind, which has already rejected null views; the
   * constructor itself checks nothing.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClearLog,
      @NonNull MaterialButton btnCreateNetwork, @NonNull MaterialButton btnJoinNetwork,
      @NonNull MaterialButton btnRefreshNetworks, @NonNull MaterialButton btnRefreshUsb,
      @NonNull MaterialButton btnTabLocal, @NonNull MaterialButton btnTabVpn,
      @NonNull LinearLayout btnVpnPower, @NonNull ImageView ivPowerIcon,
      @NonNull CardView layoutEmptyNetworks, @NonNull LinearLayout layoutTabLocal,
      @NonNull LinearLayout layoutTabVpn, @NonNull RecyclerView rvLocalDevices,
      @NonNull RecyclerView rvNetworkRooms, @NonNull ScrollView svLog,
      @NonNull TextView tvHeaderVpnBadge, @NonNull TextView tvLocalIp, @NonNull TextView tvLogs,
      @NonNull TextView tvNoUsb, @NonNull TextView tvVpnDeviceName, @NonNull TextView tvVpnStatusLabel,
      @NonNull TextView tvVpnVirtualIp) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnCreateNetwork = btnCreateNetwork;
    this.btnJoinNetwork = btnJoinNetwork;
    this.btnRefreshNetworks = btnRefreshNetworks;
    this.btnRefreshUsb = btnRefreshUsb;
    this.btnTabLocal = btnTabLocal;
    this.btnTabVpn = btnTabVpn;
    this.btnVpnPower = btnVpnPower;
    this.ivPowerIcon = ivPowerIcon;
    this.layoutEmptyNetworks = layoutEmptyNetworks;
    this.layoutTabLocal = layoutTabLocal;
    this.layoutTabVpn = layoutTabVpn;
    this.rvLocalDevices = rvLocalDevices;
    this.rvNetworkRooms = rvNetworkRooms;
    this.svLog = svLog;
    this.tvHeaderVpnBadge = tvHeaderVpnBadge;
    this.tvLocalIp = tvLocalIp;
    this.tvLogs = tvLogs;
    this.tvNoUsb = tvNoUsb;
    this.tvVpnDeviceName = tvVpnDeviceName;
    this.tvVpnStatusLabel = tvVpnStatusLabel;
    this.tvVpnVirtualIp = tvVpnVirtualIp;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers get the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. With true, the inflater would attach the view
    // and return the parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true requires a non-null parent, because addView is then called on it
    // directly and a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing id still throws even though the view has already
    // been added to parent.
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout inflated from activity_main or an equivalent layout; the final
   * cast throws ClassCastException if the root is another class.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Ids are checked in a fixed order, so only the first absent one is reported: if tv_logs and
      // tv_no_usb are both missing, the message names tv_logs.
      id = R.id.btn_clear_log;
      // findChildViewById looks below rootView and returns null when no view carries the id. Its
      // generic result is cast at this assignment, so a view of another class under the id throws
      // ClassCastException here.
      TextView btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btn_create_network;
      MaterialButton btnCreateNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateNetwork == null) {
        break missingId;
      }

      id = R.id.btn_join_network;
      MaterialButton btnJoinNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinNetwork == null) {
        break missingId;
      }

      id = R.id.btn_refresh_networks;
      MaterialButton btnRefreshNetworks = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshNetworks == null) {
        break missingId;
      }

      id = R.id.btn_refresh_usb;
      MaterialButton btnRefreshUsb = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshUsb == null) {
        break missingId;
      }

      id = R.id.btn_tab_local;
      MaterialButton btnTabLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnTabLocal == null) {
        break missingId;
      }

      id = R.id.btn_tab_vpn;
      MaterialButton btnTabVpn = ViewBindings.findChildViewById(rootView, id);
      if (btnTabVpn == null) {
        break missingId;
      }

      id = R.id.btn_vpn_power;
      LinearLayout btnVpnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnVpnPower == null) {
        break missingId;
      }

      id = R.id.iv_power_icon;
      ImageView ivPowerIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPowerIcon == null) {
        break missingId;
      }

      id = R.id.layout_empty_networks;
      CardView layoutEmptyNetworks = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyNetworks == null) {
        break missingId;
      }

      id = R.id.layout_tab_local;
      LinearLayout layoutTabLocal = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabLocal == null) {
        break missingId;
      }

      id = R.id.layout_tab_vpn;
      LinearLayout layoutTabVpn = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabVpn == null) {
        break missingId;
      }

      id = R.id.rv_local_devices;
      RecyclerView rvLocalDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvLocalDevices == null) {
        break missingId;
      }

      id = R.id.rv_network_rooms;
      RecyclerView rvNetworkRooms = ViewBindings.findChildViewById(rootView, id);
      if (rvNetworkRooms == null) {
        break missingId;
      }

      id = R.id.sv_log;
      ScrollView svLog = ViewBindings.findChildViewById(rootView, id);
      if (svLog == null) {
        break missingId;
      }

      id = R.id.tv_header_vpn_badge;
      TextView tvHeaderVpnBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderVpnBadge == null) {
        break missingId;
      }

      id = R.id.tv_local_ip;
      TextView tvLocalIp = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalIp == null) {
        break missingId;
      }

      id = R.id.tv_logs;
      TextView tvLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvLogs == null) {
        break missingId;
      }

      id = R.id.tv_no_usb;
      TextView tvNoUsb = ViewBindings.findChildViewById(rootView, id);
      if (tvNoUsb == null) {
        break missingId;
      }

      id = R.id.tv_vpn_device_name;
      TextView tvVpnDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_vpn_status_label;
      TextView tvVpnStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnStatusLabel == null) {
        break missingId;
      }

      id = R.id.tv_vpn_virtual_ip;
      TextView tvVpnVirtualIp = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnVirtualIp == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups succeed; the LinearLayout cast is the last check
      // before the instance is built.
      return new ActivityMainBinding((LinearLayout) rootView, btnClearLog, btnCreateNetwork,
          btnJoinNetwork, btnRefreshNetworks, btnRefreshUsb, btnTabLocal, btnTabVpn, btnVpnPower,
          ivPowerIcon, layoutEmptyNetworks, layoutTabLocal, layoutTabVpn, rvLocalDevices,
          rvNetworkRooms, svLog, tvHeaderVpnBadge, tvLocalIp, tvLogs, tvNoUsb, tvVpnDeviceName,
          tvVpnStatusLabel, tvVpnVirtualIp);
    }
    // Reached only by a break, so id holds the first missing view's id; getResourceName turns it
    // into a name of the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps the @NonNull contract of bind: a layout that lacks a view fails here at bind
    // time rather than with a later null dereference in the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
