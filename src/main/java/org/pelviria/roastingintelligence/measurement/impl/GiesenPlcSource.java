/*
 * Reads three temperatures and four control values from a Giesen roaster PLC over Modbus TCP, and
 * writes single control values back. All requests go through the one shared connection, so open()
 * must succeed before getValues() returns anything but an empty map. A failed read closes the
 * connection and notifies listeners, and open() then has to run again. The reads, writes and
 * version query are synchronized on the instance, so their transactions run one at a time.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ModbusResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.ModbusUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Measures;

/**
 * Giesen roaster PLC over Modbus TCP. Input register 0 holds the software version (major * 100 +
 * minor). The values are 32-bit floats in two registers each, high word first: the temperatures
 * (°C) from input register 10, the control values from holding register 20, which are read and
 * written. PLCs older than NON_LEGACY_VERSION have no floating point registers.
 */
public class GiesenPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

	private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

	public static final Version NON_LEGACY_VERSION = new Version("2.0");

	static final int VERSION_REGISTER = 0;

	static final int TEMPERATURE_REGISTER = 10;

	/**
	 * The position in this array fixes each name's register pair at TEMPERATURE_REGISTER + 2 * i:
	 * bean temperature at 10-11, exhaust at 12-13 and inlet at 14-15.
	 */
	static final String[] TEMPERATURES = { Measures.BEAN_TEMPERATURE, Measures.EXHAUST_TEMPERATURE,
			Measures.INLET_TEMPERATURE };

	static final int CONTROL_REGISTER = 20;

	/**
	 * Laid out the same way from CONTROL_REGISTER: gas at 20-21, airflow at 22-23, drum speed at
	 * 24-25 and drum pressure at 26-27. write() picks the pair by the index in this array, and the
	 * factory uses both arrays to choose units.
	 */
	static final String[] CONTROLS = { Measures.GAS_CONTROL, Measures.AIRFLOW_CONTROL,
			Measures.DRUM_SPEED_CONTROL, Measures.DRUM_PRESSURE_CONTROL };

	/**
	 * open() connects it and close() or a failed getValues() closes it; isReady() reports its
	 * state.
	 */
	private final TCPMasterConnection _connection;

	public GiesenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		// Only configures the connection; nothing is connected until open(). The timeout applies
		// to each request.
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			// A failed connect is only logged and leaves isReady() false; listeners are told only
			// on success.
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			_log.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
	}

	public synchronized int getVersion() throws ModbusException {
		// Returns the raw register value, e.g. 201 for version 2.1. A ModbusException is passed to
		// the caller and, unlike in getValues(), the connection stays open.
		return ((ReadInputRegistersResponse) execute(new ReadInputRegistersRequest(VERSION_REGISTER, 1))).getRegisterValue(0);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		// Without a connection no request is sent, and callers get an empty map rather than an
		// exception.
		if (!isReady()) {
			return Collections.emptyMap();
		}

		try {
			// Insertion order keeps the temperatures first and then the controls, each in array
			// order.
			Map<String, Double> values = new LinkedHashMap<>();
			// Reads 6 input registers (2 per temperature) starting at register 10.
			putFloats(values, TEMPERATURES, ((ReadInputRegistersResponse) execute(
					new ReadInputRegistersRequest(TEMPERATURE_REGISTER, 2 * TEMPERATURES.length))).getRegisters());
			// The controls are holding registers, so a different request reads 8 of them from
			// register 20. If either read fails, the partly filled map is dropped.
			putFloats(values, CONTROLS, ((ReadMultipleRegistersResponse) execute(
					new ReadMultipleRegistersRequest(CONTROL_REGISTER, 2 * CONTROLS.length))).getRegisters());
			return values;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Not ready until open() runs again.
			_connection.close();
			// Listeners learn that isReady() now returns false.
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public synchronized void write(String measurement, Double value) throws IOException {
		// Only names in CONTROLS are writable; temperatures and unknown names are rejected before
		// any request is sent.
		int index = ArrayUtils.indexOf(CONTROLS, measurement);
		if (index < 0) {
			throw new IOException("Not a control of the Giesen PLC: " + measurement);
		}
		// Splits the float into four bytes, high word first, matching the order putFloats() reads.
		byte[] bytes = ModbusUtil.floatToRegisters(value.floatValue());
		Register[] registers = { new SimpleRegister(bytes[0], bytes[1]), new SimpleRegister(bytes[2], bytes[3]) };
		try {
			// The index picks the pair, e.g. airflow (index 1) goes to registers 20 + 2 * 1 = 22
			// and 23.
			execute(new WriteMultipleRegistersRequest(CONTROL_REGISTER + 2 * index, registers));
		} catch (ModbusException ex) {
			// Wrapped to fit the IOException of the writer interface; the connection is not closed
			// here.
			throw new IOException(ex);
		}
	}

	@Override
	public void close() throws IOException {
		// Listeners are not notified, unlike on the error path of getValues().
		_connection.close();
	}

	private ModbusResponse execute(ModbusRequest request) throws ModbusException {
		// A new transaction for each request, all on the shared connection.
		ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
		transaction.setRequest(request);
		transaction.execute();
		return transaction.getResponse();
	}

	private static void putFloats(Map<String, Double> values, String[] names, InputRegister[] registers) {
		for (int i = 0; i < names.length; i++) {
			// Name i takes registers 2i and 2i+1, joined high word first and decoded as a float;
			// e.g. name 2 uses registers 4 and 5 of the response. The request sizes in getValues()
			// supply exactly 2 registers per name.
			byte[] bytes = ArrayUtils.addAll(registers[2 * i].toBytes(), registers[2 * i + 1].toBytes());
			values.put(names[i], (double) ModbusUtil.registersToFloat(bytes));
		}
	}

}
