package dk.melvania.dme.cmd;

public class DmeCommandSyncEmail extends DmeCommandSync {
   
   public DmeCommandSyncEmail(boolean manual, boolean flush, boolean push) {
      this();
      function.manual = manual;
      function.flush = flush;
      function.schedule = !manual;
      function.push = push;
   }
   
   public DmeCommandSyncEmail() {

      super(1003);
   }
}
