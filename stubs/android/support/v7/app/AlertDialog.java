// Stand-in for the support library's android.support.v7.app.AlertDialog, whose Builder the app
// calls by its shrunk names: hands on to the framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog
{
	public static class Builder
	{
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		// title
		public Builder a(int titleId)
		{
			builder.setTitle(titleId);
			return this;
		}

		// message
		public Builder b(String message)
		{
			builder.setMessage(message);
			return this;
		}

		// view
		public Builder a(View view)
		{
			builder.setView(view);
			return this;
		}

		// positive button
		public Builder a(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		// negative button
		public Builder b(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder a(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		// create
		public android.app.AlertDialog c()
		{
			return builder.create();
		}
	}
}
