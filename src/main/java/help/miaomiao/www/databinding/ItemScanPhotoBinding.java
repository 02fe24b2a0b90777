package help.miaomiao.www.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import help.miaomiao.www.R;

public final class ItemScanPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A CardView inside the FrameLayout root, not the root itself; getRoot returns the FrameLayout.
   */
  @NonNull
  public final CardView cardRoot;

  @NonNull
  public final CheckBox cbSelect;

  /**
   * The id constant is shared with any other layout that declares iv_photo, but bind searches only
   * under this rootView, so it cannot pick up a view from another layout.
   */
  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final LinearLayout layoutInfo;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvHealth;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvUploaded;

  /**
   * Private, so bind is the only path that creates an instance, and it runs only after every
   * lookup has succeeded.
   */
  private ItemScanPhotoBinding(@NonNull FrameLayout rootView, @NonNull CardView cardRoot,
      @NonNull CheckBox cbSelect, @NonNull ImageView ivPhoto, @NonNull LinearLayout layoutInfo,
      @NonNull TextView tvDate, @NonNull TextView tvHealth, @NonNull TextView tvLocation,
      @NonNull TextView tvUploaded) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.cbSelect = cbSelect;
    this.ivPhoto = ivPhoto;
    this.layoutInfo = layoutInfo;
    this.tvDate = tvDate;
    this.tvHealth = tvHealth;
    this.tvLocation = tvLocation;
    this.tvUploaded = tvUploaded;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemScanPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemScanPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so LayoutInflater can give the root layout params, but attach is forced
    // to false here and done below only when attachToParent is true, which then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_scan_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemScanPhotoBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block, skipping the return, with id still holding the
    // failed id; lookups follow field order, so when both cb_select and tv_date are missing, only
    // cb_select is reported.
    missingId: {
      id = R.id.card_root;
      CardView cardRoot = ViewBindings.findChildViewById(rootView, id);
      if (cardRoot == null) {
        break missingId;
      }

      id = R.id.cb_select;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.layout_info;
      LinearLayout layoutInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutInfo == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_health;
      TextView tvHealth = ViewBindings.findChildViewById(rootView, id);
      if (tvHealth == null) {
        break missingId;
      }

      id = R.id.tv_location;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tv_uploaded;
      TextView tvUploaded = ViewBindings.findChildViewById(rootView, id);
      if (tvUploaded == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; a different root type throws ClassCastException even
      // when all eight children were found.
      return new ItemScanPhotoBinding((FrameLayout) rootView, cardRoot, cbSelect, ivPhoto,
          layoutInfo, tvDate, tvHealth, tvLocation, tvUploaded);
    }
    // getResourceName yields the package:type/entry name for the failed id, and that name is
    // appended to the message of the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
