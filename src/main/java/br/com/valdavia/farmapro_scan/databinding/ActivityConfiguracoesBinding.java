/*
 * Binds the views of the activity_configuracoes layout to typed fields: three buttons, a card, two
 * text inputs, an image and three text views. Both inflate paths build the layout and pass its
 * root to bind, which finds each required child in a fixed order and builds the object only when
 * all ten are present. Any missing child ends construction with a NullPointerException naming it,
 * so the public fields are never null once an instance exists.
 */
package br.com.valdavia.farmapro_scan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.valdavia.farmapro_scan.R;

public final class ActivityConfiguracoesBinding implements ViewBinding {
  /**
   * Private and returned only by getRoot; it is the view handed to bind, so getRoot gives back the
   * very view the layout was bound from.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancelarConfiguracao;

  @NonNull
  public final Button btnQrCodeConfiguracao;

  @NonNull
  public final Button btnSalvarConfiguracao;

  @NonNull
  public final CardView cardEditarFilial;

  @NonNull
  public final EditText editCaminhoConfiguracao;

  @NonNull
  public final EditText editServidorConfiguracao;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView2;

  /**
   * Reachable only from bind, which calls it after every lookup has succeeded, so the non-null
   * annotations hold for each argument.
   */
  private ActivityConfiguracoesBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCancelarConfiguracao, @NonNull Button btnQrCodeConfiguracao,
      @NonNull Button btnSalvarConfiguracao, @NonNull CardView cardEditarFilial,
      @NonNull EditText editCaminhoConfiguracao, @NonNull EditText editServidorConfiguracao,
      @NonNull ImageView imageView3, @NonNull TextView textView12, @NonNull TextView textView13,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btnCancelarConfiguracao = btnCancelarConfiguracao;
    this.btnQrCodeConfiguracao = btnQrCodeConfiguracao;
    this.btnSalvarConfiguracao = btnSalvarConfiguracao;
    this.cardEditarFilial = cardEditarFilial;
    this.editCaminhoConfiguracao = editCaminhoConfiguracao;
    this.editServidorConfiguracao = editServidorConfiguracao;
    this.imageView3 = imageView3;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfiguracoesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container layout params and stays detached
    // until the caller adds getRoot somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfiguracoesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params; false keeps the
    // returned view the layout root, which bind requires, instead of the parent.
    View root = inflater.inflate(R.layout.activity_configuracoes, parent, false);
    if (attachToParent) {
      // With attachToParent true a null parent fails here with NullPointerException, so callers
      // must pass a real container in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfiguracoesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Lookups follow field order and stop at the first miss: if the three buttons are found but
      // cardEditarFilial is not, id holds R.id.cardEditarFilial when the block is left. imageView3
      // shares its id with other layouts, but each search is limited to this rootView, so only
      // this layout's view is matched.
      id = R.id.btnCancelarConfiguracao;
      Button btnCancelarConfiguracao = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarConfiguracao == null) {
        break missingId;
      }

      id = R.id.btnQrCodeConfiguracao;
      Button btnQrCodeConfiguracao = ViewBindings.findChildViewById(rootView, id);
      if (btnQrCodeConfiguracao == null) {
        break missingId;
      }

      id = R.id.btnSalvarConfiguracao;
      Button btnSalvarConfiguracao = ViewBindings.findChildViewById(rootView, id);
      if (btnSalvarConfiguracao == null) {
        break missingId;
      }

      id = R.id.cardEditarFilial;
      CardView cardEditarFilial = ViewBindings.findChildViewById(rootView, id);
      if (cardEditarFilial == null) {
        break missingId;
      }

      id = R.id.editCaminhoConfiguracao;
      EditText editCaminhoConfiguracao = ViewBindings.findChildViewById(rootView, id);
      if (editCaminhoConfiguracao == null) {
        break missingId;
      }

      id = R.id.editServidorConfiguracao;
      EditText editServidorConfiguracao = ViewBindings.findChildViewById(rootView, id);
      if (editServidorConfiguracao == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.textView12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = R.id.textView13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The unchecked cast means a root that is not a ConstraintLayout fails here with
      // ClassCastException even after all ten children were found.
      return new ActivityConfiguracoesBinding((ConstraintLayout) rootView, btnCancelarConfiguracao,
          btnQrCodeConfiguracao, btnSalvarConfiguracao, cardEditarFilial, editCaminhoConfiguracao,
          editServidorConfiguracao, imageView3, textView12, textView13, textView2);
    }
    // Converts the integer id left by the failed lookup into its resource name, for example
    // br.com.valdavia.farmapro_scan:id/editServidorConfiguracao, to make the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
