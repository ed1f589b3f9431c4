/*
 * Declares the account, card-transfer and number-encryption calls that CardManager uses. Transfer
 * calls return a ServiceResult, and DownloadResult and FetchResult also carry the plist text in
 * payload.
 */
package com.oblavo.android.service.cards;

public interface CardSyncService {
    ServiceResult register(String email, String pin);
    DownloadResult downloadCards(String userId, String pin);
    FetchResult fetchCards(String pin);
    DownloadResult downloadBackup(String userId, String email, String pin);
    ServiceResult unregister(String userId, String pin);

    ServiceResult uploadCards(String userId, String email, String pin, String plist);
    ServiceResult upgradeAccount(String userId, String email, String pin);
    ServiceResult updateUser(String userId);
    String signRequest(String userAccount, String pin);
    String getSessionKey(String secret);

    String decryptSecureNumber(String merchant, String secureNumber);
    String encryptSecureNumber(String merchant, String number);
}
