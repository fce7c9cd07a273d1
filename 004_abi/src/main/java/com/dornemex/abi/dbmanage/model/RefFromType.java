/*
 * Kinds of object that can reference a database connection, each with a fixed int code for
 * storage: DataModeling 0, Macro 1, Extreport 2, Modeler 5. Unknown codes, such as 3, read back as
 * DataModeling.
 */
package com.dornemex.abi.dbmanage.model;

public enum RefFromType {
  Macro, DataModeling, Extreport, Modeler;

  public int toPersistent() {
    switch (this) {
      case DataModeling:
        return 0;
      case Macro:
        return 1;
      case Extreport:
        return 2;
      case Modeler:
        return 5;
    }
    // Never reached for the four constants, but the compiler needs a return after the switch.
    return 0;
  }

  public static RefFromType fromPersistent(int persisent) {
    switch (persisent) {
      case 0:
        return DataModeling;
      case 1:
        return Macro;
      case 2:
        return Extreport;
      case 5:
        return Modeler;
    }
    return DataModeling;
  }
}
