package dk.melvania.dme.cmd;

public class DmeCommandSyncCalendar extends DmeCommandSync {
      
   public DmeCommandSyncCalendar(boolean manual, boolean flush, boolean push) {
      this();
      function.manual = manual;
      function.flush = flush;
      function.push = push;
   }

   public DmeCommandSyncCalendar() {

      super(1005);
   }
}
