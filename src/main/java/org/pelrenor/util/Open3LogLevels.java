package org.pelrenor.util;

/**
 * The levels and groups of the messages that Open3Error logs, and the tables that say which of
 * them are written. A level is 0 (plain message) to 5 (information); a group is 0 to 9.
 * LOG_TABLES[n] is a boolean[group][level] table that writes every level up to n, in every group,
 * and from table 1 on every level of the SERVER group, which tells of the server's start (for
 * example "Server Ready"): the "log-table" setting chooses the table.
 */
public interface Open3LogLevels
{
   public static final String[] LV_STRINGS =
      { "MESSAGE", "FATAL", "ERROR", "WARNING", "NOTICE", "INFO" };

   public static final String[] GP_STRINGS =
      { "GENERAL", "SERVER", "PROTOCOL", "MODULE", "CLIENT", "MESSAGE", "DESTINATION", "DRIVER",
        "CONNECTION", "TRANSPORT" };

   public static final Object[] LOG_TABLES =
      { Tables.upTo(0), Tables.upTo(1), Tables.upTo(2), Tables.upTo(3), Tables.upTo(4), Tables.upTo(5) };

   /** Builds the tables above. */
   public static final class Tables
   {
      static boolean[][] upTo( int level )
      {
         // Rows are groups and columns are levels, matching the [group][level] lookup in
         // Open3Error.
         boolean[][] table = new boolean[GP_STRINGS.length][LV_STRINGS.length];
         for( int g = 0; g < table.length; g++ )
            for( int l = 0; l < LV_STRINGS.length; l++ )
               table[g][l] = l <= level || (level >= 1 && g == 1);
         return table;
      }
   }
}
