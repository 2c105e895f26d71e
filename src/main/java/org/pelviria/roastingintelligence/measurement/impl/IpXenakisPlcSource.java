/*
 * Reads roaster temperatures and percentage values from a PLC over Modbus TCP and returns them as
 * named measures. The constructor only configures the connection, so open() must connect it before
 * getValues() returns anything, and isReady() reports the connection state. Each getValues() call
 * runs two transactions on the shared connection: one for three temperature input registers and
 * one for a block of holding registers that holds the percentages. A failed transaction closes the
 * connection and notifies status listeners, and reads return an empty map while the connection is
 * down.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Measures;

public class IpXenakisPlcSource extends AbstractMeasurementSource {

	private static final Log _log = LogFactory.getLog(IpXenakisPlcSource.class);

	private final TCPMasterConnection _connection;

	public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		this(factory, ipAddress, Modbus.DEFAULT_PORT);
	}

	public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// The short timeout of 300 limits how long each Modbus exchange waits when the PLC does
		// not answer.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		// Failures are logged, not thrown, so callers learn of them through isReady(); listeners
		// are notified only after a successful connect.
		try {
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

	/**
	 * The register layout is fixed in getValues(), so the channel list is not used.
	 */
	@Override
	public void configure(Collection<Channel> channels) {
	}

	public Unit getUnit() {
		return Unit.CELSIUS;
	}

	@Override
	public Double getValue(String channelName) {
		// Goes through getValues(), so reading one channel still performs both Modbus
		// transactions; an unknown name gives null.
		return getValues().get(channelName);
	}

	private double getTemperature(ReadInputRegistersResponse response, int address) {
		// Temperature is held in a single register with a scale factor of 10

		return response.getRegisterValue(address) * 1/10.;
	}

	private double getPercent(ReadMultipleRegistersResponse response, int address) {
		// Scale factor of 1 for % values
		return response.getRegisterValue(address);
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			ModbusRequest request = new ReadInputRegistersRequest(2, 3);
			// NOTE: first parameter is start register address to read
			// NOTE: second parameter is number of registers to read

			transaction.setRequest(request);
			transaction.execute();

			ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

			Map<String, Double> values = new LinkedHashMap<>();
			// Response indices are relative to the start register, so indices 0 to 2 are registers
			// 2 to 4.
			values.put(Measures.BEAN_TEMPERATURE, getTemperature(response, 0));
			values.put(Measures.EXHAUST_TEMPERATURE, getTemperature(response, 1));
			values.put(Measures.BURNER_TEMPERATURE, getTemperature(response, 2));

			// percent values of air flow, drum speed and gas are read from
			// 21 registers starting at register 30
			// scale factor is 1 for percentage values
			request = new ReadMultipleRegistersRequest(30, 21);			// first register to read
																		// how many registers to read
			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse percentResponse = (ReadMultipleRegistersResponse) transaction.getResponse();

			// Indices 0, 10 and 20 of the block that starts at 30 are registers 30, 40 and 50; the
			// registers between them are read but not used.
			values.put(Measures.AIRFLOW, getPercent(percentResponse, 0));
			values.put(Measures.DRUM_SPEED, getPercent(percentResponse, 10));
			values.put(Measures.GAS, getPercent(percentResponse, 20));

			return values;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Closing drops the connection, so the next getValues() call returns an empty map at
			// once instead of retrying the request.
			_connection.close();
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}

}
