// Stand-in for the roaster PLCs read over Modbus TCP (Xenakis and Giesen); see the class comment.
package standin;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.procimg.SynchronizedAbstractRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.ModbusUtil;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the roaster PLCs read over Modbus TCP (IpXenakisPlcSource and GiesenPlcSource): a
 * j2mod Modbus TCP slave on 127.0.0.1 holding the registers of both, as one simulated roaster.
 * Once a second its burner, exhaust and bean temperatures move towards values set by the gas.
 * <ul>
 * <li>Xenakis: input registers 2-4 bean, exhaust, burner temperature in 0.1 °C; holding registers
 * 30, 40, 50 airflow, drum speed, gas in %.</li>
 * <li>Giesen: input register 0 version (major * 100 + minor); input registers 10-15 bean, exhaust,
 * inlet temperature as floats (two registers, high word first); holding registers 20-27 gas,
 * airflow, drum speed control (%) and drum pressure control (Pa) as floats.</li>
 * </ul>
 * A gas, airflow or drum speed value written to either map shows in both.
 * Start: {@code PlcStandIn [port]} (default 502).
 */
public class PlcStandIn implements Runnable {

	private static final int VERSION = 215;

	// Gas, airflow, drum speed: Xenakis holding register and Giesen float register of each.
	private static final int[] XENAKIS = { 50, 30, 40 };

	private static final int[] GIESEN = { 20, 22, 24 };

	private final SimpleInputRegister[] _inputs = new SimpleInputRegister[16];

	private final SimpleRegister[] _holdings = new SimpleRegister[51];

	private final int[] _published = new int[XENAKIS.length];

	private final SimpleProcessImage _image = new SimpleProcessImage();

	private double _burner = 20;

	private double _exhaust = 20;

	private double _bean = 20;

	public PlcStandIn() {
		for (int i = 0; i < _inputs.length; i++) {
			_inputs[i] = new SimpleInputRegister(0);
			_image.addInputRegister(_inputs[i]);
		}
		for (int i = 0; i < _holdings.length; i++) {
			_holdings[i] = new SimpleRegister(0);
			_image.addRegister(_holdings[i]);
		}
		_inputs[0].setValue(VERSION);
		setFloat(_holdings, GIESEN[0], 50);
		setFloat(_holdings, GIESEN[1], 60);
		setFloat(_holdings, GIESEN[2], 70);
		run();
	}

	/**
	 * One step of the simulated roaster.
	 */
	@Override
	public synchronized void run() {
		for (int i = 0; i < XENAKIS.length; i++) {
			// A value written to the Xenakis register since the last step becomes the control value.
			if (_holdings[XENAKIS[i]].getValue() != _published[i]) {
				setFloat(_holdings, GIESEN[i], _holdings[XENAKIS[i]].getValue());
			}
			_published[i] = Math.round(getFloat(_holdings, GIESEN[i]));
			_holdings[XENAKIS[i]].setValue(_published[i]);
		}
		double gas = getFloat(_holdings, GIESEN[0]);
		_burner += (20 + 6 * gas - _burner) * 0.1;
		_exhaust += (20 + 0.6 * (_burner - 20) - _exhaust) * 0.05;
		_bean += (_exhaust - _bean) * 0.02;

		_inputs[2].setValue((int) Math.round(_bean * 10));
		_inputs[3].setValue((int) Math.round(_exhaust * 10));
		_inputs[4].setValue((int) Math.round(_burner * 10));
		setFloat(_inputs, 10, (float) _bean);
		setFloat(_inputs, 12, (float) _exhaust);
		setFloat(_inputs, 14, (float) _burner);
	}

	/**
	 * Listens on 127.0.0.1 at the port and steps the roaster once a second.
	 */
	public static ModbusSlave start(int port) throws Exception {
		PlcStandIn plc = new PlcStandIn();
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
		slave.addProcessImage(Modbus.DEFAULT_UNIT_ID, plc._image);
		slave.open();
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "PLC stand-in");
			thread.setDaemon(true);
			return thread;
		});
		timer.scheduleAtFixedRate(plc, 1, 1, TimeUnit.SECONDS);
		return slave;
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : Modbus.DEFAULT_PORT;
		start(port);
		System.out.println("PLC stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private static void setFloat(SynchronizedAbstractRegister[] registers, int index, float value) {
		byte[] bytes = ModbusUtil.floatToRegisters(value);
		registers[index].setValue(new byte[] { bytes[0], bytes[1] });
		registers[index + 1].setValue(new byte[] { bytes[2], bytes[3] });
	}

	private static float getFloat(SimpleRegister[] registers, int index) {
		byte[] high = registers[index].toBytes();
		byte[] low = registers[index + 1].toBytes();
		return ModbusUtil.registersToFloat(new byte[] { high[0], high[1], low[0], low[1] });
	}

}
