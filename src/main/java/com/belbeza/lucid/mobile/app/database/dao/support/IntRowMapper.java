package com.belbeza.lucid.mobile.app.database.dao.support;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;

/**
 * Maps column 0 of a raw result row to an Integer; a null column stays null.
 */
public class IntRowMapper implements RawRowMapper<Integer> {

    @Override
    public Integer mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
        String value = resultColumns[0];
        return value == null ? null : Integer.valueOf(value);
    }
}
