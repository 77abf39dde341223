/*
 * Shows a message, an optional error line and an optional retry button in place of an empty list,
 * inflated from empty_list_view into this layout. showError and showErrorOrMessage turn a failed
 * ServerResponse into one of several messages, then call showMessage to set the views. saveState
 * and restoreState carry what is shown through a Bundle.
 */
package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;

public class EmptyListView extends FrameLayout
{
    private TextView bodyView;
    private TextView errorView;
    private View retryButton;

    public EmptyListView(Context context)
    {
        super(context);

        initViews();
    }

    public EmptyListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    public EmptyListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        // The view fills its parent unless the parent replaces these params when adding it.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view adds the inflated children directly, which the findViewById calls
        // below need.
        inflater.inflate(R.layout.empty_list_view, this, true);

        bodyView = (TextView) findViewById(R.id.msgBody);
        errorView = (TextView) findViewById(R.id.msgError);
        retryButton = findViewById(R.id.btnRetry);
    }

    public void setOnRetryClickListener(View.OnClickListener listener)
    {
        retryButton.setOnClickListener(listener);
    }

    public void showMessage(CharSequence bodyText, CharSequence errorText, boolean showRetry)
    {
        bodyView.setText(bodyText);
        errorView.setText(errorText);
        // A null error text removes the line from the layout instead of leaving an empty gap.
        errorView.setVisibility(errorText == null ? GONE : VISIBLE);

        retryButton.setVisibility(showRetry ? VISIBLE : GONE);
    }

    public void showError(ServerResponse response, int genericMessage, boolean showRetry)
    {
        // genericMessage is a string resource id; its text is shown only when the response is null
        // or succeeded.
        String message = getContext().getString(genericMessage);

        showErrorOrMessage(response, message, showRetry);
    }

    /**
     * Checks failure causes in a fixed order: missing storage permission, then timeout, then
     * unsupported UPnP search, then a generic message with the error code.
     */
    public void showErrorOrMessage(ServerResponse response, String message, boolean showRetry)
    {
        Context context = getContext();

        if (context == null)
            return;

        if (response != null && !response.success())
        {
            // The permission is checked first, so while it is not granted, every failure shows the
            // permission message.
            boolean storagePermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

            if (!storagePermissionGranted)
            {
                message = context.getString(R.string.load_error_security_lacking);
                showMessage(message, null, true);
            }
            else if (response.timedOut())
            {
                message = context.getString(R.string.load_error_timeout);
                showMessage(message, null, true);
            }
            else if (response.getErrorInfo().errorCode == ServerResponse.ErrorInfo.ERROR_CODE_UPNP_SEARCH_UNSUPPORTED)
            {
                message = context.getString(R.string.load_error_upnp_search_not_supported);
                // This is the only failure case that hides the retry button.
                showMessage(message, null, false);
            }
            else
            {
                // The search hint is added only when the caller asked for retry, yet this branch
                // always shows the button.
                String altMessage = showRetry ? context.getString(R.string.load_error_upnp_search_hint) : "";

                message = context.getString(R.string.load_error_general, altMessage);
                showMessage(message, context.getString(R.string.load_error_code, response.getErrorInfo().errorCode), true);
            }
        }
        else
        {
            showMessage(message, null, false);
        }
    }

    public void saveState(Bundle outState)
    {
        // These keys must match the ones read in restoreState. A hidden error line is saved as
        // null, so it stays hidden on restore.
        outState.putCharSequence("EmptyViewMsgBody", bodyView.getText());
        outState.putCharSequence("EmptyViewMsgError", errorView.getVisibility() == VISIBLE ? errorView.getText() : null);
        outState.putBoolean("EmptyViewRetryVisible", retryButton.getVisibility() == VISIBLE);
    }

    public void restoreState(Bundle savedState)
    {
        // A null Bundle leaves the current views unchanged.
        if (savedState == null)
            return;

        CharSequence msgText =  savedState.getCharSequence("EmptyViewMsgBody");
        CharSequence errorText =  savedState.getCharSequence("EmptyViewMsgError");

        // A missing key reads as false, which hides the retry button.
        boolean retryButtonVisible = savedState.getBoolean("EmptyViewRetryVisible");

        showMessage(msgText, errorText, retryButtonVisible);
    }
}
