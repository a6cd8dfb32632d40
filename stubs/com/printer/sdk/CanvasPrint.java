// Stand-in for the label printer SDK's CanvasPrint: the plugin only names it as a field type.
package com.printer.sdk;

public class CanvasPrint {
}
