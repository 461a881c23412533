/*
 * Column names and cursor positions shared by the SQLite schema and the code that reads rows back
 * from it.
 */
package com.symeria.mojodroid.aws.data;

public class MojoChatContract {

    public interface MessageColumns {
        public static final String MOJO_SITE = "mojo_site";

        public static final String DATE = "date";
        public static final String AUTHOR_ID = "author_id";
        public static final String AUTHOR_NAME = "author_name";
        public static final String MESSAGE = "message";


        /**
         * Positions start at 1 because column 0 is the _id key in the table schema; they hold only
         * for a cursor that selects every column in schema order.
         */
        public static final int IDX_MOJOSITE = 1;
        public static final int IDX_DATE = 2;
        public static final int IDX_AUTHOR_ID = 3;
        public static final int IDX_AUTHOR_NAME = 4;
        public static final int IDX_MESSAGE = 5;

    }
}
