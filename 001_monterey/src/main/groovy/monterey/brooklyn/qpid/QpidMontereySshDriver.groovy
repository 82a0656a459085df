/*
 * Reuses the inherited Qpid SSH install and run steps, overriding only the archive name and
 * download location, both built from the entity's version.
 */
package monterey.brooklyn.qpid

import brooklyn.entity.messaging.qpid.QpidSshDriver
import brooklyn.location.basic.SshMachineLocation

public class QpidMontereySshDriver extends QpidSshDriver implements QpidMontereyDriver {
    public QpidMontereySshDriver(final QpidMontereyBroker entity, final SshMachineLocation machine) {
        super(entity, machine)
    }
    
    @Override
    protected String getInstallFilename() {
        // For version 1.0 this gives "qpid-monterey-broker-1.0.tar.gz".
        return "qpid-monterey-broker-${version}.tar.gz"
    }
    
    @Override
    protected String getInstallUrl() {
        return "http://downloads.example/download/qpid/qpid-monterey-broker-${version}.tgz"
    }
}
