package dk.melvania.dme.cmd;

public class DmeCommandSyncFile extends DmeCommandSync {  
   
   public DmeCommandSyncFile(boolean manual, boolean flush) {
      this();
      function.manual = manual;
      function.flush = flush;
   }

   public DmeCommandSyncFile() {

      super(1002);
   }
}
