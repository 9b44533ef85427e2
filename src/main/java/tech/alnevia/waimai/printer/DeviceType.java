package tech.alnevia.waimai.printer;

/**
 * How a printer is reached; the numbers are the type codes the page passes to connectPrinter.
 */
public enum DeviceType {
    BLUETOOTH(1),
    NET_PORT(2),
    USB_PORT(3);

    private final int type;

    DeviceType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
