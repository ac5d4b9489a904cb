/*
 * Provides static helpers for user feedback: a long Snackbar, an alert with a single Ok button
 * that runs a callback, and a Yes/No confirmation with Portuguese default labels and a default
 * warning icon. Both dialogs cannot be cancelled, so they close only through their buttons. Each
 * button runs its callback before dismissing the dialog.
 */
package br.com.valdavia.farmapro_scan.helper

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import br.com.valdavia.farmapro_scan.R
import com.google.android.material.snackbar.Snackbar

class Mensagens {

    companion object{

        fun snackBar(view: View,mensagem:String) {
            Snackbar.make(view, mensagem, Snackbar.LENGTH_LONG).show()
        }

        fun alertDialog(
            context: Context,
            titulo:String,
            mensagem:String,
            icone:Int,
            function: () -> Unit
        ) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(titulo)
            builder.setIcon(icone)
            builder.setMessage(mensagem)

            // The callback runs before the dialog is dismissed.
            builder.setNeutralButton("Ok"){ dialog, _ ->
                function.invoke()
                dialog.dismiss()
            }

            // Back and touches outside do not close the dialog, so it closes only through the Ok
            // button.
            builder.setCancelable(false)
            builder.create()
            builder.show()
        }


        /**
         * The callbacks default to empty lambdas, so a caller can pass only the action it needs.
         * Because titulo comes after defaulted parameters, callers must use named arguments to
         * skip the button labels.
         */
        fun alertConfirmacao(
            context: Context,
            textPositiveBtn:String = "Sim",
            textNegativeBtn:String = "Não",
            titulo:String,
            mensagem:String,
            icone:Int = R.drawable.atencao,
            funPositive:() -> Unit = {},
            funNegative:() -> Unit = {}
        ) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(titulo)
            builder.setMessage(mensagem)
            builder.setIcon(icone)

            // The negative button runs funNegative, and the positive button runs funPositive.
            // Since the dialog cannot be cancelled, one of the two always closes it.
            builder.setNegativeButton(textNegativeBtn){ dialog, _ ->
                funNegative()
                dialog.dismiss()
            }

            builder.setPositiveButton(textPositiveBtn){ dialog, _ ->
                funPositive()
                dialog.dismiss()
            }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        }
    }
}
