/*
 * Holds typed references to the views of the fragment_nearby layout, so callers avoid repeated id
 * lookups. Either inflate overload inflates that layout and passes its root to bind; bind can also
 * be called on a view already inflated from it. bind looks up four child ids in a fixed order and
 * throws at the first one that is absent, so an instance exists only when every field is non-null.
 */
package help.miaomiao.www.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import help.miaomiao.www.R;

public final class FragmentNearbyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final LinearLayout layoutNoLocation;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvNearby;

  private FragmentNearbyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutEmpty, @NonNull LinearLayout layoutNoLocation,
      @NonNull ProgressBar progressLoading, @NonNull RecyclerView rvNearby) {
    this.rootView = rootView;
    this.layoutEmpty = layoutEmpty;
    this.layoutNoLocation = layoutNoLocation;
    this.progressLoading = progressLoading;
    this.rvNearby = rvNearby;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNearbyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNearbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed here with attach set to false, so LayoutInflater can build layout
    // params for the root from it while attaching is done separately below; when attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_nearby, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNearbyBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the id that was just
    // tried, so the code after the block can name exactly which view was missing.
    missingId: {
      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.layout_no_location;
      LinearLayout layoutNoLocation = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoLocation == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_nearby;
      RecyclerView rvNearby = ViewBindings.findChildViewById(rootView, id);
      if (rvNearby == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when all four
      // children were found.
      return new FragmentNearbyBinding((LinearLayout) rootView, layoutEmpty, layoutNoLocation,
          progressLoading, rvNearby);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
