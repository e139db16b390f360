/*
 * Wraps one serial-port session for a subclass. startInput builds an anonymous PortListener that
 * passes both raw bytes and decoded text to the subclass's newDataAvailable hooks. It configures
 * that listener from the stored EspaConfig and opens the port named through setComPort. Only when
 * the open succeeds is the listener put in the shared static REGISTERED_PORTS map under this
 * instance; then afterComStarted runs and running is set. stopInput closes the port and
 * unregisters it. setComPort is expected before startInput, since otherwise the lookup uses a null
 * name.
 */
package de.jaldavo.ioespa.espa.utils;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

@SuppressFBWarnings("MS_MUTABLE_COLLECTION_PKGPROTECT")
public abstract class AbstractPortInput {

  /**
   * Shared by all instances. getPort and stopInput look this instance up here, so an entry exists
   * only between a successful startInput and the next stopInput.
   */
  public static final Map<AbstractPortInput, PortListener> REGISTERED_PORTS = new HashMap<>();

  private final EspaConfig espaConfig;
  private boolean running;
  private transient String comPort = null;
  /**
   * Set on every startInput even if the open fails, so getPortListener can return a listener while
   * getPort returns null.
   */
  private PortListener portListener;

  protected AbstractPortInput(EspaConfig portConfig) {

    this.espaConfig = portConfig;
  }

  public void stopInput() {

    if (REGISTERED_PORTS.containsKey(this)) {
      PortListener l = REGISTERED_PORTS.get(this);
      l.closeSerialPort();
      REGISTERED_PORTS.remove(this);
    }
    // Cleared even when nothing was registered.
    this.running = false;
  }

  public PortListener getPort() {

    return REGISTERED_PORTS.get(this);
  }

  public void startInput() {

    portListener = new PortListener() {

      @Override
      protected void dataAvailable(String data) {

        newDataAvailable(data);
      }

      @Override
      protected void dataAvailable(byte[] buffer) {

        newDataAvailable(buffer);
      }
    };

    portListener.config(espaConfig);

    final boolean success = portListener.openSerialPort(comPort);
    if (success) {
      // Registered before afterComStarted so the hook can already reach the port through getPort.
      REGISTERED_PORTS.put(this, portListener);
      afterComStarted();
      running = true;
    }
  }

  public void setComPort(String comPort) {

    this.comPort = comPort;
  }


  protected abstract void newDataAvailable(String data);
  
  protected abstract void newDataAvailable(byte[] buffer);

  protected abstract void afterComStarted();

  public boolean isRunning() {

    return this.running;
  }

	public PortListener getPortListener() {

		return this.portListener;
	}
}
