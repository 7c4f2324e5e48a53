/*
 * Reads typed values from an Android Cursor by column name and builds night schedules from those
 * values. When the cursor is null, the row can't be reached, the column is absent or the cell is
 * SQL NULL, each reader returns a sentinel or a caller-given fallback. The overloads that take a
 * position move the cursor to that row and leave it there, then delegate to the column-only
 * overloads, which read whatever row the cursor is already on. The night-schedule builders read
 * times, weekday flags and LED levels, adding fan levels for some compatibilities, and pick the
 * schedule subclass from the compatibility DeviceUtils resolves from a model string.
 */
package com.zalravex.blueairandroid.utilities

import android.database.Cursor
import android.util.SparseBooleanArray
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleDevice
import com.zalravex.blueairandroid.models.ScheduleSense
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object CursorUtils {
  // Sentinel values returned when a row or column value is missing
  @JvmStatic
  var HACKY_ERROR_INT = Integer.MAX_VALUE
    private set
  /**
   * The setters are private, so these sentinel values can only change inside this object.
   */
  @JvmStatic
  var HACKY_ERROR_LONG = java.lang.Long.MAX_VALUE
    private set
  @JvmStatic
  var HACKY_ERROR_FLOAT = java.lang.Float.MAX_VALUE
    private set
  @JvmStatic
  var HACKY_ERROR_DOUBLE = java.lang.Double.MAX_VALUE
    private set
  @JvmStatic
  var HACKY_ERROR_STRING = ""
    private set

  /**
   * Returns HACKY_ERROR_STRING when the cursor is null or moveToPosition fails, such as a position
   * past the last row; otherwise it reads the row just moved to.
   */
  fun getString(position: Int, column: String, c: Cursor?): String {
    return if (c == null) {
      HACKY_ERROR_STRING
    } else if (c.moveToPosition(position)) {
      getString(column, c)
    } else {
      HACKY_ERROR_STRING
    }
  }

  @JvmStatic
  fun getString(column: String, c: Cursor?): String {
    if (c != null) {
      val columnIndex = c.getColumnIndex(column)
      // getColumnIndex gives -1 for an unknown column, and the isNull check stops SQL NULL from
      // being read, so both cases fall through to the sentinel.
      if (columnIndex > -1 && !c.isNull(columnIndex)) {
        return c.getString(columnIndex)
      }
    }
    return HACKY_ERROR_STRING
  }

  fun getInt(position: Int, column: String, c: Cursor?): Int {
    return if (c == null) {
      HACKY_ERROR_INT
    } else if (c.moveToPosition(position)) {
      getInt(column, c)
    } else {
      HACKY_ERROR_INT
    }
  }

  fun getInt(column: String, c: Cursor?): Int {
    if (c != null) {
      val columnIndex = c.getColumnIndex(column)
      if (columnIndex > -1 && !c.isNull(columnIndex)) {
        return c.getInt(columnIndex)
      }
    }
    return HACKY_ERROR_INT
  }

  @JvmOverloads
  @JvmStatic
  fun getLong(position: Int, column: String, c: Cursor?, backupVal: Long = HACKY_ERROR_LONG): Long {
    return if (c == null) {
      backupVal
    } else if (c.moveToPosition(position)) {
      getLong(column, c, backupVal)
    } else {
      backupVal
    }
  }

  @JvmOverloads
  @JvmStatic
  fun getLong(column: String, c: Cursor?, backupVal: Long = HACKY_ERROR_LONG): Long {
    // The fallback serves as the result and is overwritten only by a successful read.
    var backupVal = backupVal
    if (c != null) {
      val columnIndex = c.getColumnIndex(column)
      if (columnIndex > -1 && !c.isNull(columnIndex)) {
        backupVal = c.getLong(columnIndex)
      }
    }
    return backupVal
  }

  fun getFloat(position: Int, column: String, c: Cursor?): Float {
    return if (c == null) {
      HACKY_ERROR_FLOAT
    } else if (c.moveToPosition(position)) {
      getFloat(column, c)
    } else {
      HACKY_ERROR_FLOAT
    }
  }

  @JvmOverloads
  fun getFloat(column: String, c: Cursor?, backupVal: Float = HACKY_ERROR_FLOAT): Float {
    var backupVal = backupVal
    if (c != null) {
      val columnIndex = c.getColumnIndex(column)
      if (columnIndex > -1 && !c.isNull(columnIndex)) {
        backupVal = c.getFloat(columnIndex)
      }
    }
    return backupVal
  }

  fun getDouble(position: Int, column: String, c: Cursor?): Double {
    if (c != null) {
      val columnIndex = c.getColumnIndex(column)
      // The conditions short-circuit in order, so an unknown column skips the move and leaves the
      // cursor where it was; otherwise the cursor moves before isNull checks the new row.
      if (columnIndex > -1 && c!!.moveToPosition(position) && !c.isNull(columnIndex)) {
        return c.getDouble(columnIndex)
      }
    }
    return HACKY_ERROR_DOUBLE
  }

  fun getBoolean(position: Int, column: String, c: Cursor?, defaultValue: Boolean): Boolean {
    var returnValue = defaultValue
    // defaultValue is kept when the cursor is null or the row can't be reached.
    if (c != null && c!!.moveToPosition(position)) {
      returnValue = getBoolean(column, c, defaultValue)
    }
    return returnValue
  }

  fun getBoolean(column: String, c: Cursor?, defaultValue: Boolean): Boolean {
    var returnValue = defaultValue
    if (c != null) {
      val columnIndex = c.getColumnIndex(column)
      if (columnIndex > -1 && !c.isNull(columnIndex)) {
        val value = c.getString(columnIndex)
        // Only the text "0" gives false; "1", "true", "false" or any other non-null text gives
        // true.
        returnValue = if ("0".equals(value, ignoreCase = true)) false else true
      }
    }
    return returnValue
  }

  /**
   * Every integer read goes through getInt, so a missing column leaves HACKY_ERROR_INT in that
   * schedule field rather than failing.
   */
  fun getNightSchedule(
    compatibility: String, position: Int,
    c: Cursor
  ): ScheduleDevice {

    val startTime = getString(position, "n_start_time", c)
    val endTime = getString(position, "n_end_time", c)
    val activeDays =
      getWeekDays(position, "n_days_of_the_week", c)

    // The s_ columns feed the burn-out levels and the n_ columns feed the activity levels; the
    // constructors take the activity value before the burn-out value.
    val levelLedBurnOut = getInt(position, "s_led_brightness", c)
    val levelLedActivity = getInt(position, "n_led_brightness", c)

    val schedule: ScheduleDevice
    // Compatibility 1 uses the aware schedule, 2 and 30 the sense schedule
    if (DeviceUtils.getDeviceCompatibilityFromModel(compatibility) == 1) {
      schedule = ScheduleAware(startTime, endTime, activeDays, levelLedActivity, levelLedBurnOut)
    } else if (DeviceUtils.getDeviceCompatibilityFromModel(compatibility) ==
        2 ||
        DeviceUtils.getDeviceCompatibilityFromModel(compatibility) == 30
    ) {
      val fanLevelBurnOut = getInt(position, "s_fan_speed", c)
      val fanLevelActivity = getInt(position, "n_fan_speed", c)

      schedule = ScheduleSense(
        startTime,
        endTime,
        activeDays,
        levelLedActivity,
        levelLedBurnOut,
        fanLevelActivity,
        fanLevelBurnOut
      )

    } else if (DeviceUtils.isClassic(DeviceUtils.getDeviceCompatibilityFromModel(compatibility))) {
      val fanLevelBurnOut = getInt(position, "s_fan_speed", c)
      val fanLevelActivity = getInt(position, "n_fan_speed", c)
      schedule = ScheduleSense(
        startTime,
        endTime,
        activeDays,
        levelLedActivity,
        levelLedBurnOut,
        fanLevelActivity,
        fanLevelBurnOut
      )
    } else {
      // Any compatibility not matched above gets the base type, which has no fan levels.
      schedule = ScheduleDevice(startTime, endTime, activeDays, levelLedActivity, levelLedBurnOut)
    }
    return schedule
  }

  /**
   * Turns compatibility 1 into a backend string, which getNightSchedule resolves back; if that
   * round trip does not give 1, the result is not a ScheduleAware and the cast throws
   * ClassCastException.
   */
  fun getNightScheduleAware(position: Int, c: Cursor): ScheduleAware {
    val compatibility = DeviceUtils.getDeviceCompatibilityForBackend(1)
    return getNightSchedule(compatibility, position, c) as ScheduleAware
  }

  /**
   * The cast holds only if compatibility 2, after the round trip through its backend string, lands
   * in the sense or classic branch.
   */
  fun getNightScheduleSense(position: Int, c: Cursor): ScheduleSense {
    val compatibility = DeviceUtils.getDeviceCompatibilityForBackend(2)
    return getNightSchedule(compatibility, position, c) as ScheduleSense
  }

  /**
   * Round-trips the model string through its compatibility number and backend string; the cast
   * throws if the result falls into the aware or base branch.
   */
  fun getNightScheduleClassic(compat: String, position: Int, c: Cursor): ScheduleSense {
    val compatiblity = DeviceUtils.getDeviceCompatibilityForBackend(
      DeviceUtils.getDeviceCompatibilityFromModel(compat)
    )
    return getNightSchedule(compatiblity, position, c) as ScheduleSense
  }

  fun getWeekDays(
    position: Int,
    columnNightDaysWeek: String,
    c: Cursor
  ): SparseBooleanArray {
    // A missing day string passes HACKY_ERROR_STRING into the parser instead of failing here.
    val daysOfWeek = getString(position, columnNightDaysWeek, c)
    return getWeekDays(daysOfWeek)
  }

  fun getWeekDays(
    columnNightDaysWeek: String,
    c: Cursor
  ): SparseBooleanArray {
    // Reads from the cursor's current row, so the caller must have positioned it first.
    val daysOfWeek = getString(columnNightDaysWeek, c)
    return getWeekDays(daysOfWeek)
  }

  private fun getWeekDays(daysOfWeek: String): SparseBooleanArray {
    return ScheduleDevice.getActiveDaysFrom(daysOfWeek)
  }
}
