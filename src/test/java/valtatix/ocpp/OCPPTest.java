/*
 * Exercises the OCPP message classes with Gson. Requests that a charge point sends are serialized
 * into CALL frames and parsed back. Replies from the central system are taken out of CALLRESULT
 * arrays by index. Enum fields must go over the wire as the protocol's strings rather than the
 * Java constant names. Timestamps go through OCPP.dateTime.
 */
package valtatix.ocpp;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class OCPPTest
{
	@Test
	public void messagesToJsonAndBack() throws Exception
	{
		Gson gson = new Gson();
		// Epoch zero fixes the format: UTC, three-digit milliseconds and a Z suffix, so the time
		// zone of the machine running the test cannot shift it.
		assertEquals("1970-01-01T00:00:00.000Z", OCPP.dateTime.format(new Date(0)));

		// A charge point's CALL frames: [2, id, action, payload]
		OCPP.BootNotification.req boot = new OCPP.BootNotification.req("M1", "V1").setFirmwareVersion("1.0");
		// Gson leaves out null fields by default, so of the optional fields only firmwareVersion,
		// set through the chained setter, appears; the expected string also fixes the order of the
		// fields.
		assertEquals("[2,\"1\",\"BootNotification\",{\"chargePointModel\":\"M1\",\"chargePointVendor\":\"V1\",\"firmwareVersion\":\"1.0\"}]",
				gson.toJson(new Object[] { 2, "1", "BootNotification", boot }));
		OCPP.MeterValues.req mv = new OCPP.MeterValues.req(1, 42, new OCPP.MeterValue[] { new OCPP.MeterValue(
				new OCPP.SampledValue("12.5", OCPP.Measurand.Energy_Active_Import_Register, OCPP.UnitOfMeasure.kWh, OCPP.Phase.L1_N)) });
		String json = gson.toJson(new Object[] { 2, "2", "MeterValues", mv });
		// Energy_Active_Import_Register and L1_N must reach the JSON as the dotted and hyphenated
		// protocol names, not as the Java constant names.
		assertTrue(json, json.contains("{\"measurand\":\"Energy.Active.Import.Register\",\"phase\":\"L1-N\",\"unit\":\"kWh\",\"value\":\"12.5\"}"));
		// Index 3 of [2, id, action, payload] is the payload, so it alone is parsed into the
		// request class.
		OCPP.MeterValues.req back = gson.fromJson(JsonParser.parseString(json).getAsJsonArray().get(3), OCPP.MeterValues.req.class);
		assertEquals(42, back.getTransactionId());
		assertEquals(OCPP.Measurand.Energy_Active_Import_Register, back.getMeterValue()[0].getSampledValue()[0].getMeasurand());
		// No timestamp was passed to the MeterValue constructor, yet one comes back, so the
		// current time is stamped; the 5-second window allows a slow run but fails a future or
		// zero stamp.
		long age = System.currentTimeMillis() - OCPP.dateTime.parse(back.getMeterValue()[0].getTimeStamp()).getTime();
		assertTrue(age >= 0 && age < 5000);

		// The central system's CALLRESULT frames: [3, id, payload]
		JsonArray res = JsonParser.parseString("[3,\"1\",{\"currentTime\":\"2026-12-15T16:00:00.000Z\",\"interval\":300,\"status\":\"Accepted\"}]").getAsJsonArray();
		// A CALLRESULT carries no action name, so the caller must know which conf class to parse
		// index 2 into.
		OCPP.BootNotification.conf conf = gson.fromJson(res.get(2), OCPP.BootNotification.conf.class);
		assertEquals(OCPP.RegistrationStatus.Accepted, conf.getStatus());
		assertEquals(300, conf.getInterval());
		res = JsonParser.parseString("[3,\"3\",{\"idTagInfo\":{\"status\":\"Blocked\"},\"transactionId\":7}]").getAsJsonArray();
		OCPP.StartTransaction.conf start = gson.fromJson(res.get(2), OCPP.StartTransaction.conf.class);
		assertEquals(OCPP.AuthorizationStatus.Blocked, start.getIdTagInfo().getStatus());
		assertEquals(7, start.getTransactionId());
	}

	@Test
	public void stopReasonIsSentAsTheProtocolValue()
	{
		Gson gson = new Gson();
		OCPP.StopTransaction.req stop = new OCPP.StopTransaction.req(1200, "2026-12-15T16:00:00.000Z", 7);
		// OCPP.Reason.EmergenctStop must go out as "EmergencyStop" and parse back to the same
		// constant, so the wire name is mapped in both directions.
		stop.setReason(OCPP.Reason.EmergenctStop);
		String json = gson.toJson(stop);
		assertTrue(json, json.contains("\"reason\":\"EmergencyStop\""));
		assertEquals(OCPP.Reason.EmergenctStop, gson.fromJson(json, OCPP.StopTransaction.req.class).getReason());
	}

	@Test
	public void idTagsAreBareStrings()
	{
		Gson gson = new Gson();
		// IdToken travels as a bare JSON string, not as an object around the value, both outgoing
		// as idTag and incoming as parentIdTag.
		assertEquals("{\"idTag\":\"ABC\"}", gson.toJson(new OCPP.Authorize.req(new OCPP.IdToken("ABC"))));
		OCPP.StartTransaction.conf start = gson.fromJson("{\"idTagInfo\":{\"parentIdTag\":\"P1\",\"status\":\"Accepted\"},\"transactionId\":7}",
				OCPP.StartTransaction.conf.class);
		assertEquals("P1", start.getIdTagInfo().getParentIdTag().getIdToken());
	}
}
