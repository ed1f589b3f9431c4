package com.oblavo.android.service.cards;

/**
 * Remote sync operations. The secure-number cipher takes the merchant name as well as the value,
 * so both are needed to encrypt or decrypt.
 */
public interface CardSyncService {
    ServiceResult autoSync(String email, String password);
    DownloadResult downloadCards(String email, String password);
    FetchResult fetchCards(String accountName);
    DownloadResult downloadBackup(String email, String password, String deviceId);
    ServiceResult login(String email, String password);

    ServiceResult uploadCards(String email, String password, String deviceId, String payload);
    ServiceResult uploadBackup(String email, String password, String deviceId);
    ServiceResult deleteCards(String accountName);
    String signRequest(String message, String salt);
    String getSessionKey(String salt);

    String decryptSecureNumber(String merchant, String secureNumber);
    String encryptSecureNumber(String merchant, String secureNumber);
}
