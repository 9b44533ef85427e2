/*
 * Common contract for the Bluetooth and network printers: open a connection by address, check it
 * with isWorkable, write text or bytes, flush and close.
 */
package tech.alnevia.waimai.printer;

import java.io.IOException;

import tech.alnevia.waimai.MainActivity;

public interface IPrinterDevice {

    DeviceType getDeviceType();

    void setActivity(MainActivity activity);

    String getAddress();

    void open(String address);

    boolean isWorkable();

    void close();

    void write(int value) throws IOException;

    void write(byte[] data) throws IOException;

    void write(String text) throws IOException;

    void flush() throws IOException;

}
