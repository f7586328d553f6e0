// Stand-in for uniCenta oPOS's DataLogicReceipts (the host program): PosApps only declares a field of it.
package com.openbravo.pos.sales;

public class DataLogicReceipts {
}
