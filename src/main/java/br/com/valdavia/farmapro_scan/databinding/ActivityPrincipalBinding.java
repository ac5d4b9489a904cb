/*
 * Binds the activity_principal layout, whose three required children are all ImageViews. Both
 * inflate paths hand the layout root to bind, which checks btnQrCodePrincipal, imageView2 and
 * imageView4 in that order and builds the object only if all are found. A missing one ends
 * construction with a NullPointerException that names it, so no instance holds a null field.
 */
package br.com.valdavia.farmapro_scan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.valdavia.farmapro_scan.R;

public final class ActivityPrincipalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnQrCodePrincipal;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView4;

  /**
   * Private, so callers get instances only through bind or inflate, never with unchecked views.
   */
  private ActivityPrincipalBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnQrCodePrincipal, @NonNull ImageView imageView2,
      @NonNull ImageView imageView4) {
    this.rootView = rootView;
    this.btnQrCodePrincipal = btnQrCodePrincipal;
    this.imageView2 = imageView2;
    this.imageView4 = imageView4;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrincipalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrincipalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root, while false keeps the returned view the
    // layout root for bind instead of the parent.
    View root = inflater.inflate(R.layout.activity_principal, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrincipalBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Order decides which id is reported: if btnQrCodePrincipal and imageView2 are found but
      // imageView4 is not, id is R.id.imageView4 at the break.
      id = R.id.btnQrCodePrincipal;
      ImageView btnQrCodePrincipal = ViewBindings.findChildViewById(rootView, id);
      if (btnQrCodePrincipal == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException.
      return new ActivityPrincipalBinding((ConstraintLayout) rootView, btnQrCodePrincipal,
          imageView2, imageView4);
    }
    // Resolves the failing id to a full name such as br.com.valdavia.farmapro_scan:id/imageView4
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
