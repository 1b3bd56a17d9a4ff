/*
 * Defines the message payloads and value enums that a charge point and a central system exchange.
 * Most actions are a class with nested req and conf payloads, while ReserveNow and UpdateFirmware
 * are single flat payloads. Data nests by reference: MeterValues.req holds MeterValue arrays,
 * which hold SampledValue arrays, and RemoteStartTransaction.req holds a ChargingProfile whose
 * ChargingSchedule holds ChargingSchedulePeriod entries. The shared UTC formatter dateTime stamps
 * each MeterValue at construction. @SerializedName maps Measurand, Phase and one Reason constant
 * to their wire strings, and Authorize.req and IdTagInfo.parentIdTag accept and return IdToken
 * objects while holding only the bare string. Apart from a few defaults, that timestamp, the
 * IdToken wrapping and the limit truncation in ChargingSchedulePeriod, the types only store what
 * their constructors and setters are given.
 */
package valtatix.ocpp;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Has no instance fields or methods of its own; it works as a namespace for the nested payload
 * types, the enums and the shared dateTime formatter.
 */
public class OCPP {
    /**
     * Format for OCPP dateTime strings, always in UTC: 'yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static final DateFormat dateTime = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        // The pattern writes the letter Z as fixed text rather than the real offset, so the
        // formatter must be in UTC for that suffix to be true. Without this line the JVM default
        // zone would apply, and on a host at UTC+2 a local 14:30 would be written as 14:30:00.000Z
        // instead of 12:30:00.000Z. The static block runs during class initialisation, right after
        // the field is assigned.
        dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Groups the meter report: req names the connector and transaction and carries the readings,
     * and conf is the reply.
     */
    public static class MeterValues {
        public static class req {
            /**
             * There is no no-argument constructor, so all three values are supplied together when
             * a req is built; meterValue may still be null, because nothing checks it.
             */
            private int connectorId;
            private int transactionId;
            private MeterValue[] meterValue;

            public req(int cid, int tid, MeterValue[] mv) {
                connectorId = cid;
                transactionId = tid;
                // The array reference is kept as passed, not copied. Later writes into the
                // caller's array, or into the MeterValue objects it holds, are visible through
                // this request.
                meterValue = mv;
            }

            public int getConnectorId() {
                return connectorId;
            }

            public void setConnectorId(int connectorId) {
                this.connectorId = connectorId;
            }

            public int getTransactionId() {
                return transactionId;
            }

            public void setTransactionId(int transactionId) {
                this.transactionId = transactionId;
            }

            public MeterValue[] getMeterValue() {
                return meterValue;
            }

            public void setMeterValue(MeterValue[] meterValue) {
                this.meterValue = meterValue;
            }
        }

        /**
         * Has no fields, so an instance carries no data and only stands for the reply type.
         */
        public static class conf {
        }
    }

    /**
     * A single flat payload with no req/conf split and no declared constructor, so every field
     * starts at its default (0 for the ints, null for the Strings) until a setter fills it.
     * Because the class is not static, it can only be created through an OCPP instance, as in
     * outer.new ReserveNow().
     */
    public class ReserveNow {
        private int connectorId;
        /**
         * Kept as an unparsed String; nothing in this class checks that it follows the dateTime
         * pattern.
         */
        private String expiryDate;
        private String idTag;
        private String parentIdTag;
        private int reservationId;

        public int getConnectorId() {
            return connectorId;
        }

        public void setConnectorId(int connectorId) {
            this.connectorId = connectorId;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

        public String getIdTag() {
            return idTag;
        }

        public void setIdTag(String idTag) {
            this.idTag = idTag;
        }

        public String getParentIdTag() {
            return parentIdTag;
        }

        public void setParentIdTag(String parentIdTag) {
            this.parentIdTag = parentIdTag;
        }

        public int getReservationId() {
            return reservationId;
        }

        public void setReservationId(int reservationId) {
            this.reservationId = reservationId;
        }

    }

    /**
     * Used by the CS to remotely start a transaction, optionally with a charging profile.
     */
    public static class RemoteStartTransaction {
        /**
         * Both constructors set all three fields. chargingProfile is stored as given and may be
         * null, since neither constructor checks it.
         */
        public static class req {
            private String idTag;
            private int connectorId;
            private ChargingProfile chargingProfile;

            public req(String idTag, int cid, ChargingProfile profile) {
                this.idTag = idTag;
                connectorId = cid;
                chargingProfile = profile;
            }

            /**
             * Defaults the target connector to 1, so new req("TAG", null) addresses connector 1
             * with no charging profile. Use the three-argument form for any other connector.
             */
            public req(String idTag, ChargingProfile profile) {
                this.idTag = idTag;
                connectorId = 1;
                chargingProfile = profile;
            }

            public int getConnectorId() {
                return connectorId;
            }

            public void setConnectorId(int connectorId) {
                this.connectorId = connectorId;
            }

            public String getIdTag() {
                return idTag;
            }

            public void setIdTag(String idTag) {
                this.idTag = idTag;
            }

            public ChargingProfile getChargingProfile() {
                return chargingProfile;
            }

            public void setChargingProfile(ChargingProfile profile) {
                chargingProfile = profile;
            }
        }

        /**
         * Carries the Accepted or Rejected answer, taken from RemoteStartStopStatus, to a remote
         * start request.
         */
        public static class conf {
            private RemoteStartStopStatus status;

            public conf(RemoteStartStopStatus status) {
                this.status = status;
            }

            public RemoteStartStopStatus getStatus() {
                return status;
            }

            public void setStats(RemoteStartStopStatus status) {
                this.status = status;
            }
        }

    }

    /**
     * Has no fields of its own and holds only an empty conf. Both classes are inner classes, so a
     * conf is created as set.new conf() from a SetChargingProfile instance, which itself has to
     * come from an OCPP instance.
     */
    public class SetChargingProfile {
        public class conf {
        }
    }

    /**
     * A flat payload whose constructor fills all four fields at once. retrieveDate stays a String
     * and is not parsed or checked against dateTime here. retries and retryInterval accept any
     * int, including zero and negative values.
     */
    public static class UpdateFirmware {

        /**
         * URI defining the location from where the firmware can be downloaded by the CP
         */

        private String location;

        /**
         * The number of times a download should be tried
         */

        private int retries;

        /**
         * The date and time at which the download and install will be scheduled
         */

        private String retrieveDate;

        /**
         * The number of seconds to wait before a retry attempt to download the firmware is made
         */
        private int retryInterval;

        public UpdateFirmware(String location, int retries, String retrieveDate, int retryInterval) {
            this.location = location;
            this.retries = retries;
            this.retrieveDate = retrieveDate;
            this.retryInterval = retryInterval;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public int getRetries() {
            return retries;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public String getRetrieveDate() {
            return retrieveDate;
        }

        public void setRetrieveDate(String retrieveDate) {
            this.retrieveDate = retrieveDate;
        }

        public int getRetryInterval() {
            return retryInterval;
        }

        public void setRetryInterval(int retryInterval) {
            this.retryInterval = retryInterval;
        }
    }

    /**
     * Pairs the boot request with the reply to it. req uses chaining setters that return this,
     * while conf uses plain void setters.
     */
    public static class BootNotification {
        /**
         * Sent by the charge point with its model, vendor and optional hardware details.
         */
        public static class req {
            /**
             * Of the nine fields, only model and vendor are set by the constructor; the other
             * seven stay null until their setters are called.
             */
            private String chargeBoxSerialNumber;
            private String chargePointModel;
            private String chargePointSerialNumber;
            private String chargePointVendor;
            private String firmwareVersion;
            private String iccid;
            private String imsi;
            private String meterSerialNumber;
            private String meterType;

            /**
             * There is no no-argument constructor, so model and vendor must be supplied up front;
             * neither is checked for null or empty.
             */
            public req(String chargePointModel, String chargePointVendor) {
                this.chargePointModel = chargePointModel;
                this.chargePointVendor = chargePointVendor;
            }

            public String getChargeBoxSerialNumber() {
                return chargeBoxSerialNumber;
            }

            /**
             * Each setter in req returns this so calls can be chained. For example, new req(model,
             * vendor).setFirmwareVersion(fw).setIccid(iccid) builds and fills one object in a
             * single expression.
             */
            public req setChargeBoxSerialNumber(String chargeBoxSerialNumber) {
                this.chargeBoxSerialNumber = chargeBoxSerialNumber;
                return this;
            }

            public String getChargePointModel() {
                return chargePointModel;
            }

            public req setChargePointModel(String chargePointModel) {
                this.chargePointModel = chargePointModel;
                return this;
            }

            public String getChargePointSerialNumber() {
                return chargePointSerialNumber;
            }

            public req setChargePointSerialNumber(String chargePointSerialNumber) {
                this.chargePointSerialNumber = chargePointSerialNumber;
                return this;
            }

            public String getChargePointVendor() {
                return chargePointVendor;
            }

            public req setChargePointVendor(String chargePointVendor) {
                this.chargePointVendor = chargePointVendor;
                return this;
            }

            public String getFirmwareVersion() {
                return firmwareVersion;
            }

            public req setFirmwareVersion(String firmwareVersion) {
                this.firmwareVersion = firmwareVersion;
                return this;
            }

            public String getIccid() {
                return iccid;
            }

            public req setIccid(String iccid) {
                this.iccid = iccid;
                return this;
            }

            public String getImsi() {
                return imsi;
            }

            public req setImsi(String imsi) {
                this.imsi = imsi;
                return this;
            }

            public String getMeterSerialNumber() {
                return meterSerialNumber;
            }

            public req setMeterSerialNumber(String meterSerialNumber) {
                this.meterSerialNumber = meterSerialNumber;
                return this;
            }

            public String getMeterType() {
                return meterType;
            }

            public req setMeterType(String meterType) {
                this.meterType = meterType;
                return this;
            }
        }

        /**
         * Response with the current time, the interval and the registration status.
         */
        public static class conf {
            /**
             * There is no declared constructor, so a conf starts with currentTime null, interval 0
             * and status null until the setters run.
             */
            private String currentTime;
            private int interval;
            private RegistrationStatus status;

            public String getCurrentTime() {
                return currentTime;
            }

            public void setCurrentTime(String currentTime) {
                this.currentTime = currentTime;
            }

            public int getInterval() {
                return interval;
            }

            public void setInterval(int interval) {
                this.interval = interval;
            }

            public RegistrationStatus getStatus() {
                return status;
            }

            public void setStatus(RegistrationStatus status) {
                this.status = status;
            }
        }
    }

    /**
     * Nests a ChargingSchedule and is itself nested in RemoteStartTransaction.req. The id, stack
     * level, purpose, kind and schedule come from the constructor; transactionId, validFrom and
     * validTo are set only through setters.
     */
    public static class ChargingProfile {
        private int chargingProfileId;
        private ChargingProfileKindType chargingProfileKind;
        private ChargingProfilePurposeType chargingProfilePurpose;
        private ChargingSchedule chargingSchedule;
        private int stackLevel;
        private int transactionId;
        private String validFrom;
        private String validTo;

        /**
         * Leaves transactionId at 0 and validFrom and validTo at null. The schedule reference is
         * stored as given, so later edits to that ChargingSchedule show up in this profile.
         */
        public ChargingProfile(int pid, int stack, ChargingProfilePurposeType pType, ChargingProfileKindType kType, ChargingSchedule schedule) {
            this.chargingProfileId = pid;
            this.stackLevel = stack;
            this.chargingProfilePurpose = pType;
            this.chargingProfileKind = kType;
            this.chargingSchedule = schedule;
        }

        public int getChargingProfileId() {
            return chargingProfileId;
        }

        public ChargingProfileKindType getChargingProfileKind() {
            return chargingProfileKind;
        }

        public ChargingProfilePurposeType getChargingProfilePurpose() {
            return chargingProfilePurpose;
        }

        public ChargingSchedule getChargingSchedule() {
            return chargingSchedule;
        }

        public int getStackLevel() {
            return stackLevel;
        }

        public int getTransactionId() {
            return transactionId;
        }

        public String getValidFrom() {
            return validFrom;
        }

        public String getValidTo() {
            return validTo;
        }

        public void setChargingProfileId(int chargingProfileId) {
            this.chargingProfileId = chargingProfileId;
        }

        public void setChargingProfileKind(ChargingProfileKindType chargingProfileKind) {
            this.chargingProfileKind = chargingProfileKind;
        }

        public void setChargingProfilePurpose(ChargingProfilePurposeType chargingProfilePurpose) {
            this.chargingProfilePurpose = chargingProfilePurpose;
        }

        public void setChargingSchedule(ChargingSchedule chargingSchedule) {
            this.chargingSchedule = chargingSchedule;
        }

        public void setStackLevel(int stackLevel) {
            this.stackLevel = stackLevel;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public void setValidFrom(String validFrom) {
            this.validFrom = validFrom;
        }

        public void setValidTo(String validTo) {
            this.validTo = validTo;
        }
    }

    /**
     * Holds the periods of one schedule plus the unit in which their limits are read. duration and
     * minChargingRate are plain numbers with no range checks.
     */
    public static class ChargingSchedule {
        private ChargingSchedulePeriod[] chargingSchedulePeriod;
        private ChargingRateUnitType chargingRateUnit;
        private int duration;
        private float minChargingRate;

        /**
         * The varargs parameter is stored as the array itself. Called with separate periods, Java
         * builds a fresh array for it; called with an existing array, that same array is kept, and
         * later writes into it change the schedule. Called with no periods at all, the field
         * becomes an empty array, not null.
         */
        public ChargingSchedule(int duration, float minChargingRate, ChargingRateUnitType unit, ChargingSchedulePeriod... schedules) {
            this.duration = duration;
            this.chargingRateUnit = unit;
            this.chargingSchedulePeriod = schedules;
            this.minChargingRate = minChargingRate;
        }

        /**
         * Shorthand that sets duration to 0 and minChargingRate to 0.0f. new
         * ChargingSchedule(ChargingRateUnitType.A, p1, p2) has the same field values as new
         * ChargingSchedule(0, 0.0f, ChargingRateUnitType.A, p1, p2).
         */
        public ChargingSchedule(ChargingRateUnitType unit, ChargingSchedulePeriod... schedules) {
            this.duration = 0;
            this.chargingRateUnit = unit;
            this.chargingSchedulePeriod = schedules;
            this.minChargingRate = 0.0f;
        }

        public ChargingSchedulePeriod[] getChargingSchedulePeriod() {
            return chargingSchedulePeriod;
        }

        public ChargingRateUnitType getChargingRateUnit() {
            return chargingRateUnit;
        }

        public int getDuration() {
            return duration;
        }

        public float getMinChargingRate() {
            return minChargingRate;
        }

        public void setChargingSchedulePeriod(ChargingSchedulePeriod[] chargingSchedulePeriod) {
            this.chargingSchedulePeriod = chargingSchedulePeriod;
        }

        public void setChargingRateUnit(ChargingRateUnitType chargingUnit) {
            this.chargingRateUnit = chargingUnit;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setMinChargingRate(float minChargingRate) {
            this.minChargingRate = minChargingRate;
        }
    }

    /**
     * limit is written only inside setLimit, and both constructors go through it, so every stored
     * limit carries the same one-decimal truncation. numberPhases and startPeriod are stored
     * unchanged and not range-checked.
     */
    public static class ChargingSchedulePeriod {
        // Charging rate limit during the schedule period, in the applicable chargingRateUnit, for example in Amperes
        private float limit;
        // Number of phases for which the limit applies
        private int numberPhases;
        // Start of the period, in number of seconds from the start of schedule
        private int startPeriod;

        /**
         * Defaults numberPhases to 3 by delegating to the three-argument constructor, so new
         * ChargingSchedulePeriod(0, 16f) holds the same values as new ChargingSchedulePeriod(0,
         * 16f, 3).
         */
        public ChargingSchedulePeriod(int startPeriod, float limit) {
            this(startPeriod, limit, 3);
        }

        public ChargingSchedulePeriod(int startPeriod, float limit, int numberPhases) {
            this.startPeriod = startPeriod;
            // Calls setLimit instead of assigning the field, so a value given to the constructor
            // is truncated exactly like one set later; 6.99f becomes 6.9f.
            setLimit(limit);
            this.numberPhases = numberPhases;
        }

        public float getLimit() {
            return limit;
        }

        public int getNumberPhases() {
            return numberPhases;
        }

        public int getStartPeriod() {
            return startPeriod;
        }

        // Truncates the limit to one decimal place
        public void setLimit(float limit) {
            // Multiplies by 10, lets the int cast drop the fraction toward zero, then divides by
            // 10. 16.37f gives 163.7, then 163, then 16.3f; -2.75f gives -27.5, then -27, then
            // -2.7f, not -2.8f. The result is the nearest float to the one-decimal value, not an
            // exact decimal. The cast turns NaN into 0. It also clamps any tenfold value beyond
            // the int range, so very large limits come out as Integer.MAX_VALUE / 10f, roughly
            // 2.147e8.
            this.limit = ((int) (limit * 10))/10f;
        }

        public void setNumberPhases(int numberPhases) {
            this.numberPhases = numberPhases;
        }

        public void setStartPeriod(int period) {
            this.startPeriod = period;
        }
    }

    /**
     * Enumeration for EVSE and ChargeBox status notifications from a ChargePoint
     */
    public enum ChargePointStatus {
        Available,
        Charging,
        Faulted,
        Finishing,
        Preparing,
        Replug,
        Reserved,
        SuspendedEV,
        SuspendedEVSE,
        Unavailable
    }

    /**
     * Registration status returned in a {@link BootNotification.conf}.
     */
    public enum RegistrationStatus {
        Accepted,
        Pending,
        Rejected
    }

    /**
     * Defines the type of a {@link ChargingProfile} for RemoteStartTransaction <br>
     * Type of the charging schedule.
     */
    public enum ChargingProfileKindType {
        Absolute,
        Recurring,
        Relative
    }

    /**
     * Defines the purpose for a {@link ChargingProfile} for RemoteStartTransaction <br>
     * Defines the purpose of the schedule transferred by this profile.
     */
    public enum ChargingProfilePurposeType {
        /**
         * These constants type ChargingProfile.chargingProfilePurpose and are passed in as the
         * pType argument of its constructor.
         */
        ChargePointMaxProfile,
        TxDefaultProfile,
        TxProfile
    }

    /**
     * Result of handling a charging profile.
     */
    public enum ChargingProfileStatus {
        Accepted,
        NotSupported,
        Rejected
    }

    /**
     * A unit of measure inside {@link ChargingSchedule} for the {@link ChargingProfile}
     */
    public enum ChargingRateUnitType {
        /**
         * Decides how each ChargingSchedulePeriod limit in the schedule is read: A for current in
         * amperes, W for power in watts.
         */
        A,
        W
    }

    /**
     * These represent the 'auth status' of the {@link IdTagInfo}
     */
    public enum AuthorizationStatus {
        Accepted,
        Blocked,
        ConcurrentTx,
        Expired,
        Invalid,
        InsufficientBalance
    }

    /**
     * Action to take on a {@link StartTransaction.req} when the {@link AuthorizationStatus} is InsufficientBalance.
     */
    public enum InsufficientBlanceAction{

        Accept,
        StartOnly,
        StopOnly,
        Reject;
    }

    /**
     * Result of an availability change.
     */
    public enum AvailabilityStatus {
        Accepted,
        Rejected,
        Scheduled
    }

    /**
     * Has no fields and types SampledValue.format. Unlike ReadingContext and Location, it is not
     * static, so an instance needs an enclosing OCPP object.
     */
    public class ValueFormat {}

    /**
     * Has no fields and types SampledValue.context.
     */
    public static class ReadingContext {}

    /**
     * Type of measurement
     */
    public enum Measurand {
        @SerializedName("Current.Export")
        Current_Export,
        @SerializedName("Current.Import")
        Current_Import,
        @SerializedName("Current.Offered")
        Current_Offered,
        @SerializedName("Energy.Active.Export.Register")
        Energy_Active_Export_Register,
        @SerializedName("Energy.Active.Import.Register")
        Energy_Active_Import_Register,
        @SerializedName("Energy.Reactive.Export.Register")
        Energy_Reactive_Export_Register,
        @SerializedName("Energy.Reactive.Import.Register")
        Energy_Reactive_Import_Register,
        @SerializedName("Energy.Active.Export.Interval")
        Energy_Active_Export_Inteval,
        @SerializedName("Energy.Active.Import.Interval")
        Energy_Active_Import_Interval,
        @SerializedName("Energy.Reactive.Export.Interval")
        Energy_Reactive_Export_Interval,
        @SerializedName("Energy.Reactive.Import.Interval")
        Energy_Reactive_Import_Interval,
        @SerializedName("Frequency")
        Frequency,
        @SerializedName("Power.Active.Export")
        Power_Active_Export,
        @SerializedName("Power.Active.Import")
        Power_Active_Import,
        @SerializedName("Power.Factor")
        Power_Factor,
        @SerializedName("Power.Offered")
        Power_Offered,
        @SerializedName("Power.Reactive.Export")
        Power_Reactive_Export,
        @SerializedName("Power.Reactive.Import")
        Power_Reactive_Import,
        @SerializedName("RPM")
        RPM,
        @SerializedName("SoC")
        Soc,
        @SerializedName("Temperature")
        Temperature,
        @SerializedName("Voltage")
        Voltage
    }

    /**
     * Phase of AC current
     */
    public enum Phase {
        /**
         * Hyphens are not legal in identifiers either, so L1_N maps to "L1-N" and L3_L1 to
         * "L3-L1". For L1, L2, L3 and N the annotation equals the constant name and changes
         * nothing on the wire.
         */
        @SerializedName("L1")
        L1,
        @SerializedName("L2")
        L2,
        @SerializedName("L3")
        L3,
        @SerializedName("N")
        N,
        @SerializedName("L1-N")
        L1_N,
        @SerializedName("L2-N")
        L2_N,
        @SerializedName("L3-N")
        L3_N,
        @SerializedName("L1-L2")
        L1_L2,
        @SerializedName("L2-L3")
        L2_L3,
        @SerializedName("L3-L1")
        L3_L1
    }

    public static class RecurrencyKindType {}

    /**
     * req has no fields. conf carries the reply time as a String, set through setCurrentTime in
     * the constructor, and nothing checks it against dateTime.
     */
    public static class Heartbeat {
        public static class req{}
        public static class conf{
            private String currentTime;

            public conf(String currentTime) {
                setCurrentTime(currentTime);
            }

            public String getCurrentTime() {
                return currentTime;
            }

            public void setCurrentTime(String currentTime) {
                this.currentTime = currentTime;
            }
        }
    }

    /**
     * Authorization details returned for an id tag, e.g. in {@link Authorize.conf}
     */
    public static class IdTagInfo {
        private String expiryDate;
        /**
         * Held as the bare string the protocol sends; the getter and setter take an IdToken.
         */
        private String parentIdTag;
        private AuthorizationStatus status;

        /**
         * Only status is set here, and it is not checked for null. expiryDate and parentIdTag stay
         * null until their setters are called.
         */
        public IdTagInfo(AuthorizationStatus status) {
            this.status = status;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        /**
         * Builds a new IdToken on every call, so two calls return different objects. Because
         * IdToken does not override equals, those objects compare unequal even though getIdToken
         * gives the same string. Changing the returned token does not change this object, and a
         * null field gives null rather than a token.
         */
        public IdToken getParentIdTag() {
            return parentIdTag == null ? null : new IdToken(parentIdTag);
        }

        public AuthorizationStatus getStatus() {
            return status;
        }

        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

        public void setParentIdTag(IdToken parentIdTag) {
            // Copies out only the string, so calling setIdToken on the passed token afterwards
            // does not reach this object; passing null clears the field.
            this.parentIdTag = parentIdTag == null ? null : parentIdTag.getIdToken();
        }

        public void setStatus(AuthorizationStatus status) {
            this.status = status;
        }
    }

    public static class Authorize{

        public static class req{

            /**
             * idTag is given as an IdToken but held and sent as its bare string, like the String
             * idTag in StartTransaction.req and StopTransaction.req.
             */
            public req(IdToken idTag) {
                // Going through setIdTag applies its null check, so new req(null) leaves idTag
                // null instead of failing on getIdToken().
                setIdTag(idTag);
            }

            private String idTag;

            /**
             * Like IdTagInfo.getParentIdTag, returns a fresh IdToken on each call, or null when no
             * tag is held.
             */
            public IdToken getIdTag() { return idTag == null ? null : new IdToken(idTag); }

            public void setIdTag(IdToken idTag) { this.idTag = idTag == null ? null : idTag.getIdToken(); }
        }

        /**
         * Holds the IdTagInfo reference as passed, so later edits to that IdTagInfo show up in
         * this conf.
         */
        public static class conf{
            private IdTagInfo idTagInfo;
            public conf(IdTagInfo idTagInfo) {
                setIdTagInfo(idTagInfo);
            }
            public IdTagInfo getIdTagInfo() {
                return idTagInfo;
            }
            public void setIdTagInfo(IdTagInfo idTagInfo) {
                this.idTagInfo = idTagInfo;
            }
        }
    }
    /**
     * A single measurement, contained in a {@link MeterValue}
     */
    public static class SampledValue{
        /**
         * context, format and location are filled only by their setters, since no constructor
         * takes them. The four constructors differ only in how many of value, unit, measurand and
         * phase they set; the rest stay null.
         */
        private ReadingContext context;
        private ValueFormat format;
        private Location location;
        private Measurand measurand;
        private Phase phase;
        private UnitOfMeasure unit;
        /**
         * The reading is held as text, so a number such as 1234.5 travels as "1234.5" and is
         * neither parsed nor checked here.
         */
        private String value;

        public SampledValue(String v) {
            setValue(v);
        }
        /**
         * The order of setter calls in these constructors does not matter, because each setter
         * writes one independent field.
         */
        public SampledValue(String v,UnitOfMeasure unit) {
            setUnit(unit);
            setValue(v);
        }
        public SampledValue(String v, Measurand m, UnitOfMeasure unit){
            setUnit(unit);
            setMeasurand(m);
            setValue(v);
        }
        public SampledValue(String v, Measurand m, UnitOfMeasure unit, Phase phase){
            setUnit(unit);
            setMeasurand(m);
            setValue(v);
            setPhase(phase);
        }

        public ReadingContext getContext() {
            return context;
        }

        public ValueFormat getFormat() {
            return format;
        }

        public Location getLocation() {
            return location;
        }

        public Measurand getMeasurand() {
            return measurand;
        }

        public Phase getPhase() {
            return phase;
        }

        public UnitOfMeasure getUnit() {
            return unit;
        }

        public String getValue() {
            return value;
        }

        public void setContext(ReadingContext context) {
            this.context = context;
        }

        public void setFormat(ValueFormat format) {
            this.format = format;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setMeasurand(Measurand measurand) {
            this.measurand = measurand;
        }

        public void setPhase(Phase phase) {
            this.phase = phase;
        }

        public void setUnit(UnitOfMeasure unit) {
            this.unit = unit;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Units of a {@link SampledValue}
     */
    public enum UnitOfMeasure {
        Wh,
        kWh,
        varh,
        kvarh,
        W,
        kW,
        VA,
        kVA,
        A,
        V,
        Celsius,
        Fahrenheit,
        K,
        Percent
    }
    /**
     * Sampled values with the time they were taken
     */
    public static class MeterValue {

        /**
         * A piece of sensor data for this transaction's time period
         */
        private SampledValue[] sampledValue;

        /**
         * Set to the current time in {@link #dateTime} format on construction
         */
        private String timestamp;

        /**
         * Stamps the time at construction, not when the value is sent, so a MeterValue built early
         * and sent later carries the earlier time. The single value is wrapped in a new
         * one-element array.
         */
        public MeterValue(SampledValue sv){
            setTimeStamp(dateTime.format(new Date()));
            setSampledValue(new SampledValue[] {sv});
        }
        /**
         * Stores the passed array itself, whereas the single-value constructor creates its own
         * array. Both constructors format the time with the shared dateTime formatter.
         */
        public MeterValue(SampledValue[] sv){
            setTimeStamp(dateTime.format(new Date()));
            setSampledValue(sv);
        }
        public SampledValue[] getSampledValue() {
            return sampledValue;
        }

        public String getTimeStamp() {
            return timestamp;
        }

        public void setSampledValue(SampledValue[] sampledValue) {
            this.sampledValue = sampledValue;
        }

        public void setTimeStamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    public static class StopTransaction {
        public static class req{
            /**
             * Sets meterStop, timestamp and transactionId, leaving idTag, reason and
             * transactionData null. timestamp is an unparsed String, so callers format it
             * themselves, for example with OCPP.dateTime.format(new Date()).
             */
            public req(int meterStop,String timestamp,int transactionId) {
                setMeterStop(meterStop);
                setTimestamp(timestamp);
                setTransactionId(transactionId);
            }
            /**
             * Held and exposed as a plain String, unlike Authorize.req, which accepts and returns
             * an IdToken.
             */
            private String idTag;
            public String getIdTag() { return idTag; }
            public void setIdTag(String idTag) { this.idTag = idTag; }


            private String timestamp;

            public String getTimestamp() {
                return timestamp;
            }
            public void setTimestamp(String timestamp) {
                this.timestamp = timestamp;
            }

            private int meterStop;

            public int getMeterStop() {
                return meterStop;
            }
            public void setMeterStop(int meterStop) {
                this.meterStop = meterStop;
            }

            private int transactionId;

            public int getTransactionId() {
                return transactionId;
            }
            public void setTransactionId(int transactionId) {
                this.transactionId = transactionId;
            }

            private Reason reason;

            public Reason getReason() {
                return reason;
            }
            public void setReason(Reason reason) {
                this.reason = reason;
            }

            /**
             * Holds MeterValue objects by reference, the same type that MeterValues.req carries.
             */
            private MeterValue[] transactionData;
            public MeterValue[] getTransactionData() {
                return transactionData;
            }
            public void setTransactionData(MeterValue[] transactionData) {
                this.transactionData = transactionData;
            }
        }
        /**
         * There is no declared constructor, so idTagInfo is null until setIdTagInfo is called.
         */
        public static class conf{
            private IdTagInfo idTagInfo;
            public IdTagInfo getIdTagInfo() {
                return idTagInfo;
            }
            public void setIdTagInfo(IdTagInfo idTagInfo) {
                this.idTagInfo = idTagInfo;
            }

        }
    }


    /**
     * Constant names are sent as they are, so renaming one changes the value written for
     * StopTransaction.req.reason. EmergenctStop is the exception: its annotation sends
     * EmergencyStop.
     */
    public enum Reason {
        @SerializedName("EmergencyStop")
        EmergenctStop,
        EVDisconnected,
        HardReset,
        Local,
        Other,
        PowerLoss,
        Reboot,
        Remote,
        SoftReset,
        UnlockCommand,
        DeAuthorized
    }

    /**
     * An {@link IdToken} acts as a Token agnostic "tag", though typically represents an RFID card
     */
    public static class IdToken {
        /**
         * The only state is this mutable string, which may be null. There is no equals or hashCode
         * override, so two tokens with the same id are unequal and act as different HashMap keys;
         * compare their getIdToken() values instead.
         */
        private String id;
        public IdToken(String id) {
            this.id = id;
        }

        public String getIdToken() {
            return id;
        }

        public void setIdToken(String id) {
            this.id = id;
        }
    }
    public static class StartTransaction {
        public static class req{

            /**
             * Sets four of the five fields. reservationId stays 0 unless setReservationId is
             * called, and as an int it can never be null.
             */
            public req(int cid,String idTag,int meterStart,String timestamp) {
                connectorId = cid;
                this.idTag = idTag;
                this.meterStart = meterStart;
                this.timestamp = timestamp;
            }

            private int connectorId;
            public int getConnectorId() {
                return connectorId;
            }
            public void setConnectorId(int connectorId) {
                this.connectorId = connectorId;
            }

            private String idTag;
            public String getIdTag() {
                return idTag;
            }
            public void setIdTag(String idTag) {
                this.idTag = idTag;
            }

            private int meterStart;
            public int getMeterStart() {
                return meterStart;
            }
            public void setMeterStart(int meterStart) {
                this.meterStart = meterStart;
            }

            private int reservationId;
            public int getReservationId() {
                return reservationId;
            }
            public void setReservationId(int reservationId) {
                this.reservationId = reservationId;
            }

            private String timestamp;
            public String getTimestamp() {
                return timestamp;
            }
            public void setTimestamp(String timestamp) {
                this.timestamp = timestamp;
            }
        }
        public static class conf{
            /**
             * Requires both values, stored through the setters. The IdTagInfo reference is kept as
             * passed, not copied.
             */
            public conf(IdTagInfo idTagInfo, int transactionId) {
                setIdTagInfo(idTagInfo);
                setTransactionId(transactionId);
            }
            private IdTagInfo idTagInfo;
            public IdTagInfo getIdTagInfo() {
                return idTagInfo;
            }
            public void setIdTagInfo(IdTagInfo idTagInfo) {
                this.idTagInfo = idTagInfo;
            }

            private int transactionId;
            public int getTransactionId() {
                return transactionId;
            }
            public void setTransactionId(int transactionId) {
                this.transactionId = transactionId;
            }
        }
    }
    public static class StatusNotification {
        public static class req{
            /**
             * Sets all three fields. Nothing checks errorCode or status for null, and connectorId
             * accepts any int.
             */
            public req(int cid, ChargePointErrorCode errorCode, ChargePointStatus status) {
                connectorId = cid;
                setErrorCode(errorCode);
                setStatus(status);
            }
            private int connectorId;
            public int getConnectorId() {
                return connectorId;
            }
            public void setConnectorId(int connectorId) {
                this.connectorId = connectorId;
            }

            private ChargePointErrorCode errorCode;
            public ChargePointErrorCode getErrorCode() {
                return errorCode;
            }
            public void setErrorCode(ChargePointErrorCode errorCode) {
                this.errorCode = errorCode;
            }

            private ChargePointStatus status;
            public ChargePointStatus getStatus() {
                return status;
            }
            public void setStatus(ChargePointStatus status) {
                this.status = status;
            }
        }
        /**
         * Has no fields, so it carries no data.
         */
        public static class conf{

        }

    }
    /**
     * Error codes reported by a ChargePoint in a {@link StatusNotification.req}
     */
    public enum ChargePointErrorCode {
        /**
         * The constants are listed alphabetically and none is annotated, so each is written under
         * its exact name. NoError is an ordinary constant like the others.
         */
        ConnectorLockFailure,
        EVCommunicationError,
        GroundFailure,
        HighTemperature,
        InternalError,
        LocalListConflict,
        NoError,
        OtherError,
        OverCurrentFailure,
        OverVoltage,
        PowerMeterFailure,
        PowerSwitchFailure,
        ReaderFailure,
        ResetFailure,
        UnderVoltage,
        WeakSignal
    }

    public enum AvailabilityType {
        Inoperative,
        Operative
    }

    /**
     * Has no fields and types SampledValue.location.
     */
    public static class Location {}

    /**
     * Types RemoteStartTransaction.conf.status and is passed in through its constructor.
     */
    public enum RemoteStartStopStatus{
        Accepted,
        Rejected
    }
}
