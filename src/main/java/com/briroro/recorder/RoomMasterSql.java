/*
 * Builds an INSERT OR REPLACE statement that stores the given hash in the row with id 42 of
 * room_master_table.
 */
package com.briroro.recorder;

public class RoomMasterSql {
    public static String buildRoomMasterInsertSql(String identityHash) {
        return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"" + identityHash
                + "\")";
    }
}
