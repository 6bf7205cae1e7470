/*
 * Holds typed references to the views of one item_network_room card, whose root is a CardView.
 * inflate builds the card and passes its root to bind, and bind can also wrap a view already
 * inflated from that layout. bind looks up the eight ids in order and throws at the first one
 * missing, so every field of a returned instance is non-null. getRoot returns the same CardView
 * that bind received.
 */
package com.syraro.usb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.syraro.usb.R;

public final class ItemNetworkRoomBinding implements ViewBinding {
  /**
   * Typed as CardView, so getRoot hands callers the card without a cast.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnLeaveRoom;

  @NonNull
  public final LinearLayout layoutMembersContainer;

  @NonNull
  public final LinearLayout layoutRoomActions;

  @NonNull
  public final LinearLayout layoutRoomHeader;

  /**
   * Typed only as View, so its lookup accepts a view of any class under room_divider.
   */
  @NonNull
  public final View roomDivider;

  @NonNull
  public final TextView tvRoomArrow;

  @NonNull
  public final TextView tvRoomBadge;

  @NonNull
  public final TextView tvRoomName;

  /**
   * Private; only bind calls it, after every reference has been checked for null.
   */
  private ItemNetworkRoomBinding(@NonNull CardView rootView, @NonNull MaterialButton btnLeaveRoom,
      @NonNull LinearLayout layoutMembersContainer, @NonNull LinearLayout layoutRoomActions,
      @NonNull LinearLayout layoutRoomHeader, @NonNull View roomDivider,
      @NonNull TextView tvRoomArrow, @NonNull TextView tvRoomBadge, @NonNull TextView tvRoomName) {
    this.rootView = rootView;
    this.btnLeaveRoom = btnLeaveRoom;
    this.layoutMembersContainer = layoutMembersContainer;
    this.layoutRoomActions = layoutRoomActions;
    this.layoutRoomHeader = layoutRoomHeader;
    this.roomDivider = roomDivider;
    this.tvRoomArrow = tvRoomArrow;
    this.tvRoomBadge = tvRoomBadge;
    this.tvRoomName = tvRoomName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNetworkRoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNetworkRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching, when asked, is done by addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_network_room, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing id throws with the card already attached.
    return bind(root);
  }

  @NonNull
  public static ItemNetworkRoomBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Ids are checked in this fixed order; with both tv_room_arrow and tv_room_name missing, the
      // message names tv_room_arrow.
      id = R.id.btn_leave_room;
      MaterialButton btnLeaveRoom = ViewBindings.findChildViewById(rootView, id);
      if (btnLeaveRoom == null) {
        break missingId;
      }

      id = R.id.layout_members_container;
      LinearLayout layoutMembersContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutMembersContainer == null) {
        break missingId;
      }

      id = R.id.layout_room_actions;
      LinearLayout layoutRoomActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutRoomActions == null) {
        break missingId;
      }

      id = R.id.layout_room_header;
      LinearLayout layoutRoomHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutRoomHeader == null) {
        break missingId;
      }

      id = R.id.room_divider;
      View roomDivider = ViewBindings.findChildViewById(rootView, id);
      if (roomDivider == null) {
        break missingId;
      }

      id = R.id.tv_room_arrow;
      TextView tvRoomArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomArrow == null) {
        break missingId;
      }

      id = R.id.tv_room_badge;
      TextView tvRoomBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomBadge == null) {
        break missingId;
      }

      id = R.id.tv_room_name;
      TextView tvRoomName = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomName == null) {
        break missingId;
      }

      // The bound view must itself be a CardView, or this cast throws ClassCastException after all
      // lookups have passed.
      return new ItemNetworkRoomBinding((CardView) rootView, btnLeaveRoom, layoutMembersContainer,
          layoutRoomActions, layoutRoomHeader, roomDivider, tvRoomArrow, tvRoomBadge, tvRoomName);
    }
    // Reached only by a break, with id left at the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
