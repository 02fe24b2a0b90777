package help.miaomiao.www.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import help.miaomiao.www.R;

public final class ItemNearbyCatBinding implements ViewBinding {
  /**
   * Private and returned by getRoot as a MaterialCardView, so callers get card methods without
   * casting.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * A separate card inside the root: bind searches only the views below rootView, so the root
   * itself can never satisfy this id.
   */
  @NonNull
  public final MaterialCardView cardNearbyImage;

  @NonNull
  public final ImageView ivNearbyImage;

  @NonNull
  public final TextView tvNearbyDesc;

  @NonNull
  public final TextView tvNearbyDistance;

  @NonNull
  public final TextView tvNearbyEmoji;

  @NonNull
  public final TextView tvNearbyHealth;

  @NonNull
  public final TextView tvNearbyName;

  @NonNull
  public final TextView tvNearbyTime;

  /**
   * Typed as plain View, so only View members are available on it without a cast.
   */
  @NonNull
  public final View viewBottomPadding;

  private ItemNearbyCatBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardNearbyImage, @NonNull ImageView ivNearbyImage,
      @NonNull TextView tvNearbyDesc, @NonNull TextView tvNearbyDistance,
      @NonNull TextView tvNearbyEmoji, @NonNull TextView tvNearbyHealth,
      @NonNull TextView tvNearbyName, @NonNull TextView tvNearbyTime,
      @NonNull View viewBottomPadding) {
    this.rootView = rootView;
    this.cardNearbyImage = cardNearbyImage;
    this.ivNearbyImage = ivNearbyImage;
    this.tvNearbyDesc = tvNearbyDesc;
    this.tvNearbyDistance = tvNearbyDistance;
    this.tvNearbyEmoji = tvNearbyEmoji;
    this.tvNearbyHealth = tvNearbyHealth;
    this.tvNearbyName = tvNearbyName;
    this.tvNearbyTime = tvNearbyTime;
    this.viewBottomPadding = viewBottomPadding;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNearbyCatBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the card is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNearbyCatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach forced to false lets the inflater size the root using the
    // parent's layout params; attaching happens only when attachToParent is true, and then a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.item_nearby_cat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNearbyCatBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block at a null lookup skips the return and leaves id set to the id
    // that failed, which the code after the block turns into a message.
    missingId: {
      id = R.id.card_nearby_image;
      MaterialCardView cardNearbyImage = ViewBindings.findChildViewById(rootView, id);
      if (cardNearbyImage == null) {
        break missingId;
      }

      id = R.id.iv_nearby_image;
      ImageView ivNearbyImage = ViewBindings.findChildViewById(rootView, id);
      if (ivNearbyImage == null) {
        break missingId;
      }

      id = R.id.tv_nearby_desc;
      TextView tvNearbyDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyDesc == null) {
        break missingId;
      }

      id = R.id.tv_nearby_distance;
      TextView tvNearbyDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyDistance == null) {
        break missingId;
      }

      id = R.id.tv_nearby_emoji;
      TextView tvNearbyEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyEmoji == null) {
        break missingId;
      }

      id = R.id.tv_nearby_health;
      TextView tvNearbyHealth = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyHealth == null) {
        break missingId;
      }

      id = R.id.tv_nearby_name;
      TextView tvNearbyName = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyName == null) {
        break missingId;
      }

      id = R.id.tv_nearby_time;
      TextView tvNearbyTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyTime == null) {
        break missingId;
      }

      // The last lookup; reaching the return means all nine views were found.
      id = R.id.view_bottom_padding;
      View viewBottomPadding = ViewBindings.findChildViewById(rootView, id);
      if (viewBottomPadding == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView; a root of another type fails here with
      // ClassCastException.
      return new ItemNearbyCatBinding((MaterialCardView) rootView, cardNearbyImage, ivNearbyImage,
          tvNearbyDesc, tvNearbyDistance, tvNearbyEmoji, tvNearbyHealth, tvNearbyName, tvNearbyTime,
          viewBottomPadding);
    }
    // getResourceName gives the id as package:type/entry text; the failure is signalled with
    // NullPointerException rather than a dedicated exception type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
