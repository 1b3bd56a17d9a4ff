/*
 * Declares what an OCPP charge-point client offers: authorization, heartbeats, boot and status
 * notifications, and starting and stopping transactions, either locally or on a remote request
 * passed as a JSON array.
 */
package valtatix.ocpp;

import org.json.JSONArray;

public interface OcppClient {
	
	static final String NFC = "NFC";
	static final String QRCODE = "QRCode";

	void authorize(String idTag, String message);
	
	void heartbeat();
	
	void bootNotify(String chargePointVendor, String chargePointModel, String chargePointSerialNumber, String firmwareVersion);
	
	void remoteStartTransaction(JSONArray message);
	
	void remoteStopTransaction(JSONArray message);
	
	void startTransaction(String idTag);
	
	void statusNotification(String connectorId, String status, String errorCode, String info, int vendorErrorCode);

	void stopTransaction(String message);
}
