/*
 * Round-trips EvseLprsMsg through Gson and checks that an EvseLprsAckMsg built from it keeps the
 * serial number and carries a timestamp in OCPP.dateTime's format, taken when the ack is created.
 */
package valtatix.comm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.google.gson.Gson;

import valtatix.ocpp.OCPP;

public class EvseLprsMsgTest
{
	@Test
	public void messageAndAckToJsonAndBack() throws Exception
	{
		Gson gson = new Gson();
		EvseLprsMsg msg = gson.fromJson("{\"Serialno\":9,\"Bay\":\"B2\",\"Command\":\"Open\",\"Timestamp\":\"2026-12-15T16:00:00.000Z\"}", EvseLprsMsg.class);
		// Writing the parsed message back must give the exact input, so the field names and their
		// order must match the JSON keys.
		assertEquals("{\"Serialno\":9,\"Bay\":\"B2\",\"Command\":\"Open\",\"Timestamp\":\"2026-12-15T16:00:00.000Z\"}", gson.toJson(msg));
		EvseLprsAckMsg ack = gson.fromJson(gson.toJson(new EvseLprsAckMsg(msg)), EvseLprsAckMsg.class);
		assertEquals(9, ack.getSerialno());
		assertEquals(ack.getTimestamp(), OCPP.dateTime.format(OCPP.dateTime.parse(ack.getTimestamp())));
	}

	@Test
	public void ackIsStampedNow() throws Exception
	{
		EvseLprsMsg msg = new Gson().fromJson("{\"Serialno\":3,\"Bay\":\"B1\",\"Command\":\"Close\",\"Timestamp\":\"2026-12-15T16:00:00.000Z\"}", EvseLprsMsg.class);
		// age is the number of milliseconds from the ack's timestamp to now; a value from 0 to
		// 5000 shows the timestamp is set at construction rather than copied from the message.
		long age = System.currentTimeMillis() - OCPP.dateTime.parse(new EvseLprsAckMsg(msg).getTimestamp()).getTime();
		assertTrue("ack is " + age + " ms old", age >= 0 && age < 5000);
	}
}
