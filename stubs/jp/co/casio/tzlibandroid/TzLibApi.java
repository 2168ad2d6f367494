package jp.co.casio.tzlibandroid;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Stand-in for the watch maker's TzLib (not served by any registry): coordinates and a UTC time
 * to the standard offset, the DST shift with its start and end in that year, a DST-region id and
 * a radio-station id. The zone at a point comes from the served timeshape library (time zone
 * boundaries); offsets and transitions come from the JDK's tz database.
 * <p>
 * DST-region ids are this stand-in's own numbering: the index of the zone in DST_ID_ZONES, or of
 * the first listed zone with the same rules (38 is Japan, as LocationUtils expects); 0 when none
 * matches. Radio ids follow their callers: 2 for the transmitter heard in Japan, Korea and
 * Taiwan, 3 for China, 5 and 6 for Hong Kong and Macau, 0 elsewhere.
 */
public final class TzLibApi {

    public static final class TimeZoneInfo {
        /** Standard offset in minutes. */
        public int timeZone;
        /** DST shift in minutes, 60 when the zone has no DST. */
        public int dstDiff;
        public int dstId;
    }

    public static final class TzInfo {
        public boolean available;
        public Integer timezoneCorrectMin;
        /** DST shift in minutes, 0 when the zone has no DST. */
        public int dstCorrectMin;
        /** DST start and end in the year asked for; both at the epoch when there is no DST. */
        public Calendar dstStart;
        public Calendar dstEnd;
        public int dstId;
        public Integer radioId;
    }

    public static final class TimeZoneResult {
        public boolean isAvailable;
        public int gmtOffsetMinutes;
        public Integer radioId;
    }

    public static final class CityData {
        public boolean isSuccess;
        public Integer dstId;
    }

    private static final String[] DST_ID_ZONES = {
            null, "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
            "America/Anchorage", "Pacific/Honolulu", "America/Halifax", "America/St_Johns", "America/Mexico_City",
            "America/Havana", "America/Santiago", "America/Asuncion", "America/Sao_Paulo", "America/Argentina/Buenos_Aires",
            "Europe/London", "Europe/Lisbon", "Europe/Paris", "Europe/Berlin", "Europe/Athens",
            "Europe/Helsinki", "Europe/Moscow", "Europe/Istanbul", "Africa/Cairo", "Africa/Casablanca",
            "Asia/Jerusalem", "Asia/Beirut", "Asia/Amman", "Asia/Damascus", "Asia/Tehran",
            "Asia/Dubai", "Asia/Karachi", "Asia/Kolkata", "Asia/Dhaka", "Asia/Bangkok",
            "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Taipei", "Asia/Tokyo", "Asia/Seoul",
            "Australia/Adelaide", "Australia/Sydney", "Australia/Lord_Howe", "Pacific/Auckland", "Pacific/Chatham",
            "Pacific/Norfolk",
    };

    private static TzLibApi sInstance;
    private TimeZoneEngine mEngine;

    private TzLibApi() {
    }

    public static synchronized TzLibApi getInstance() {
        if (sInstance == null) {
            sInstance = new TzLibApi();
        }
        return sInstance;
    }

    /** The boundary data is large, so it is read at the first lookup. */
    private synchronized Optional<ZoneId> zoneAt(double latitude, double longitude) {
        try {
            if (mEngine == null) {
                mEngine = TimeZoneEngine.initialize();
            }
            return mEngine.query(latitude, longitude);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public TimeZoneInfo getTimeZoneInfo(double latitude, double longitude, Calendar utcNow) {
        final TimeZoneInfo info = new TimeZoneInfo();
        final Optional<ZoneId> zone = zoneAt(latitude, longitude);
        final Instant now = utcNow.toInstant();
        final ZoneId id = zone.orElse(ZoneOffset.UTC);
        info.timeZone = standardMinutes(id, now);
        final int shift = dstShiftMinutes(id, now);
        info.dstDiff = shift == 0 ? 60 : shift;
        info.dstId = zone.map(z -> dstId(z, now)).orElse(0);
        return info;
    }

    public TzInfo getTzInfo(double latitude, double longitude, Calendar utcNow) {
        final TzInfo info = new TzInfo();
        final Optional<ZoneId> zone = zoneAt(latitude, longitude);
        final Instant now = utcNow.toInstant();
        final ZoneId id = zone.orElse(ZoneOffset.UTC);
        info.available = zone.isPresent();
        info.timezoneCorrectMin = standardMinutes(id, now);
        info.dstCorrectMin = dstShiftMinutes(id, now);
        info.dstStart = utcCalendar(0);
        info.dstEnd = utcCalendar(0);
        if (info.dstCorrectMin != 0) {
            final ZoneRules rules = id.getRules();
            final int year = now.atZone(ZoneOffset.UTC).getYear();
            ZoneOffsetTransition t = rules.nextTransition(LocalDateTime.of(year, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).minusSeconds(1));
            final Instant yearEnd = LocalDateTime.of(year + 1, 1, 1, 0, 0).toInstant(ZoneOffset.UTC);
            boolean startSet = false;
            boolean endSet = false;
            while (t != null && t.getInstant().isBefore(yearEnd) && !(startSet && endSet)) {
                final boolean intoDst = rules.isDaylightSavings(t.getInstant());
                if (intoDst && !startSet) {
                    info.dstStart = utcCalendar(t.getInstant().toEpochMilli());
                    startSet = true;
                } else if (!intoDst && !endSet) {
                    info.dstEnd = utcCalendar(t.getInstant().toEpochMilli());
                    endSet = true;
                }
                t = rules.nextTransition(t.getInstant());
            }
        }
        info.dstId = zone.map(z -> dstId(z, now)).orElse(0);
        info.radioId = zone.map(TzLibApi::radioId).orElse(0);
        return info;
    }

    public TimeZoneResult searchTimeZone(double latitude, double longitude, Calendar utcNow) {
        return getTimeZoneResult(latitude, longitude, utcNow);
    }

    public TimeZoneResult getTimeZoneResult(double latitude, double longitude, Calendar utcNow) {
        final TimeZoneResult result = new TimeZoneResult();
        final Optional<ZoneId> zone = zoneAt(latitude, longitude);
        result.isAvailable = zone.isPresent();
        result.gmtOffsetMinutes = standardMinutes(zone.orElse(ZoneOffset.UTC), utcNow.toInstant());
        result.radioId = zone.map(TzLibApi::radioId).orElse(0);
        return result;
    }

    public CityData findCityData(double latitude, double longitude, Calendar now) {
        final CityData data = new CityData();
        final Optional<ZoneId> zone = zoneAt(latitude, longitude);
        data.isSuccess = zone.isPresent();
        data.dstId = zone.map(z -> dstId(z, now.toInstant())).orElse(0);
        return data;
    }

    private static int standardMinutes(ZoneId zone, Instant now) {
        return zone.getRules().getStandardOffset(now).getTotalSeconds() / 60;
    }

    /** The largest DST shift in the year of now, 0 when the zone keeps standard time all year. */
    private static int dstShiftMinutes(ZoneId zone, Instant now) {
        final ZoneRules rules = zone.getRules();
        final int year = now.atZone(ZoneOffset.UTC).getYear();
        int shift = 0;
        for (int month = 1; month <= 12; month++) {
            final Instant probe = LocalDateTime.of(year, month, 15, 12, 0).toInstant(ZoneOffset.UTC);
            shift = Math.max(shift, (int) rules.getDaylightSavings(probe).toMinutes());
        }
        return shift;
    }

    private static int dstId(ZoneId zone, Instant now) {
        for (int i = 1; i < DST_ID_ZONES.length; i++) {
            if (DST_ID_ZONES[i].equals(zone.getId())) {
                return i;
            }
        }
        for (int i = 1; i < DST_ID_ZONES.length; i++) {
            if (ZoneId.of(DST_ID_ZONES[i]).getRules().equals(zone.getRules())) {
                return i;
            }
        }
        // Same standard offset, same DST shift and the same transitions in the current year.
        for (int i = 1; i < DST_ID_ZONES.length; i++) {
            final ZoneId other = ZoneId.of(DST_ID_ZONES[i]);
            if (standardMinutes(other, now) == standardMinutes(zone, now)
                    && dstShiftMinutes(other, now) == dstShiftMinutes(zone, now)
                    && dstShiftMinutes(zone, now) != 0
                    && sameTransitions(other.getRules(), zone.getRules(), now)) {
                return i;
            }
        }
        return 0;
    }

    private static boolean sameTransitions(ZoneRules a, ZoneRules b, Instant now) {
        final int year = now.atZone(ZoneOffset.UTC).getYear();
        final Instant from = LocalDateTime.of(year, 1, 1, 0, 0).toInstant(ZoneOffset.UTC);
        ZoneOffsetTransition ta = a.nextTransition(from);
        ZoneOffsetTransition tb = b.nextTransition(from);
        for (int i = 0; i < 2; i++) {
            if (ta == null || tb == null) {
                return ta == tb;
            }
            if (!ta.getInstant().equals(tb.getInstant())) {
                return false;
            }
            ta = a.nextTransition(ta.getInstant());
            tb = b.nextTransition(tb.getInstant());
        }
        return true;
    }

    private static int radioId(ZoneId zone) {
        switch (zone.getId()) {
            case "Asia/Tokyo":
            case "Asia/Seoul":
            case "Asia/Taipei":
                return 2;
            case "Asia/Shanghai":
            case "Asia/Urumqi":
                return 3;
            case "Asia/Hong_Kong":
                return 5;
            case "Asia/Macau":
                return 6;
            default:
                return 0;
        }
    }

    private static Calendar utcCalendar(long millis) {
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        return cal;
    }
}
