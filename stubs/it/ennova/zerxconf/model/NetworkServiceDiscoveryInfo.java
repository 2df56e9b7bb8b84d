// Stand-in for ZeRXconf's it.ennova.zerxconf.model.NetworkServiceDiscoveryInfo (not served): one resolved service.
package it.ennova.zerxconf.model;

import java.net.InetAddress;

public class NetworkServiceDiscoveryInfo {

    private final String serviceName;
    private final InetAddress address;

    public NetworkServiceDiscoveryInfo(String serviceName, InetAddress address) {
        this.serviceName = serviceName;
        this.address = address;
    }

    public String getServiceName() {
        return serviceName;
    }

    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "NetworkServiceDiscoveryInfo{serviceName=" + serviceName + ", address=" + address + "}";
    }
}
