/*
 * Binds the views of the activity_camera_preview layout to typed fields so callers reach them
 * without their own lookups. Both inflate paths build the layout and hand its root to bind, which
 * looks up ten required children in a fixed order and builds the object only once every one is
 * found. A missing child stops construction with a NullPointerException naming that view, so no
 * instance ever holds a null field.
 */
package br.com.valdavia.farmapro_scan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.valdavia.farmapro_scan.R;

import com.canhub.cropper.CropImageView;

public final class ActivityCameraPreviewBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object that was passed to bind,
   * cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnRotation;

  @NonNull
  public final ImageButton btnSalvar;

  @NonNull
  public final ImageButton btnTirarFoto;

  @NonNull
  public final ImageButton btnVoltar;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final CropImageView cropImageView;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Private, so bind is the only way to build an instance, and it passes in only views it has
   * already checked for null.
   */
  private ActivityCameraPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnRotation, @NonNull ImageButton btnSalvar,
      @NonNull ImageButton btnTirarFoto, @NonNull ImageButton btnVoltar,
      @NonNull PreviewView cameraPreview, @NonNull CardView cardView,
      @NonNull CropImageView cropImageView, @NonNull ImageView imagePreview,
      @NonNull ImageView imageView3, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.btnRotation = btnRotation;
    this.btnSalvar = btnSalvar;
    this.btnTirarFoto = btnTirarFoto;
    this.btnVoltar = btnVoltar;
    this.cameraPreview = cameraPreview;
    this.cardView = cardView;
    this.cropImageView = cropImageView;
    this.imagePreview = imagePreview;
    this.imageView3 = imageView3;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no container layout params and is never attached, so the caller
    // must add getRoot to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params suited to that container, while false
    // makes the call return the layout root itself rather than the parent, which is what bind
    // expects.
    View root = inflater.inflate(R.layout.activity_camera_preview, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since the call goes straight to
      // parent.addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraPreviewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Views are checked in field order, so when several are absent the exception names the
      // earliest; if btnRotation is found but btnSalvar is not, id still holds R.id.btnSalvar at
      // the break. Each lookup is scoped to rootView, so imageView3, an id also used by other
      // layouts, matches only this layout's view.
      id = R.id.btnRotation;
      ImageView btnRotation = ViewBindings.findChildViewById(rootView, id);
      if (btnRotation == null) {
        break missingId;
      }

      id = R.id.btnSalvar;
      ImageButton btnSalvar = ViewBindings.findChildViewById(rootView, id);
      if (btnSalvar == null) {
        break missingId;
      }

      id = R.id.btnTirarFoto;
      ImageButton btnTirarFoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTirarFoto == null) {
        break missingId;
      }

      id = R.id.btnVoltar;
      ImageButton btnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltar == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.cropImageView;
      CropImageView cropImageView = ViewBindings.findChildViewById(rootView, id);
      if (cropImageView == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // A layout whose root is not a ConstraintLayout fails here with ClassCastException, after
      // all child lookups have passed.
      return new ActivityCameraPreviewBinding((ConstraintLayout) rootView, btnRotation, btnSalvar,
          btnTirarFoto, btnVoltar, cameraPreview, cardView, cropImageView, imagePreview, imageView3,
          progressBar);
    }
    // getResourceName turns the failing integer id into its full name, such as
    // br.com.valdavia.farmapro_scan:id/btnSalvar, so the message names the view instead of showing
    // a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
