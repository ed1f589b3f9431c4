package com.melvevex.passes.pass;

/**
 * The pass web service: the latest version of a pass, the serial numbers updated since a time,
 * and registering or unregistering a device for a pass's push updates.
 */
public interface PassWriter {

    public StreamResult getLatestPass(PassDefinition pass);

    public StreamResult getLatestPass(String webServiceUrl, String authToken, String typeIdentifier, String serialNumber);

    public ListResult getUpdatedSerialNumbers(String webServiceUrl, String deviceId, String typeIdentifier, long updatedSince);

    public void unregisterPass(String deviceId, PassInstance pass);

    public void registerPass(String pushToken, String deviceId, PassInstance pass);

    public void unregisterDevice(String deviceId, String webServiceUrl, String authToken, String typeIdentifier, String serialNumber);

    public void registerDevice(String pushToken, String deviceId, String webServiceUrl, String authToken, String typeIdentifier, String serialNumber);
}
