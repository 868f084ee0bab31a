// Stand-in for the Odnoklassniki SDK's token listener: told how a login or a token refresh ended.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String accessToken);

    void onError();

    void onCancel();
}
