package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Base of the factories for devices on the network. Its one parameter is the device address; a
 * blank address means {@link #getDefaultIpAddress()}.
 */
public abstract class NetworkSourceFactory implements MeasurementSourceFactory {

	public static final String IP_ADDRESS = "ip";

	private final SourceParameter _ipAddress = new SourceParameter(IP_ADDRESS, getDefaultIpAddress());

	// Resolved in setup(); null before.
	protected InetAddress _inetAddress;

	protected abstract String getDefaultIpAddress();

	@Override
	public int getChannelCount() {
		// The devices deliver named measures, so several channels may share the factory.
		return 0;
	}

	@Override
	public String[] getTypes() {
		return new String[0];
	}

	@Override
	public Set<SourceParameter> getParameters() {
		return Collections.singleton(_ipAddress);
	}

	@Override
	public void setup(Set<SourceParameter> params) throws Exception {
		String address = null;
		for (SourceParameter parameter : params) {
			if (IP_ADDRESS.equals(parameter.getName())) {
				address = parameter.getValue();
			}
		}
		// Throws UnknownHostException for an address that does not resolve.
		_inetAddress = InetAddress.getByName(StringUtils.isBlank(address) ? getDefaultIpAddress() : address.trim());
		_ipAddress.setValue(address);
	}

}
