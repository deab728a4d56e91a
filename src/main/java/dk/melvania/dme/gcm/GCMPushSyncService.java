package dk.melvania.dme.gcm;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import dk.melvania.dme.G;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DoSyncParser;

import java.util.ArrayList;

public class GCMPushSyncService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        // The extras hold the push message text set in GCMIntentService.onMessage or
        // FCMService; the tag holds it cut to the tag limit.
        String tag = taskParams.getExtras() != null ? taskParams.getExtras().getString("message", taskParams.getTag()) : taskParams.getTag();
        ArrayList<DmeCommand> commands = new ArrayList<>();
        DoSyncParser.parseCommands(tag, commands, true);
        G.instance.getCommandHandler().addCommandfromGcm(commands);
        // 0 is GcmNetworkManager.RESULT_SUCCESS, so the task is not rescheduled.
        return 0;
    }
}
