package dk.melvania.dme.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.data.Device;
import dk.melvania.dme.data.DmeInfo;
import dk.melvania.dmemail.R;

/**
 * Displays version and license information.
 */
public class About extends Activity
{
	private static final String SMART_OFFICE_VERSION = "2.4.34-i8666";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This activity does not extend the shared base, so it applies the secure window flag
		// itself before any content is shown.
		DmeActivity.disallowScreenshots(this);
		setContentView(R.layout.about);
		TextView aboutTextView = (TextView) findViewById(R.id.txtAbout);

		aboutTextView.setText(getAboutText());
	}
	
	private String getAboutText()
	{
		StringBuffer sb = new StringBuffer();
		
		DmeInfo aboutInfo = G.instance.getDmeInfo();
		
		Device device = G.instance.getDevice();
		sb.append(aboutInfo.getAppName() + "\n");
		sb.append("Version: "+ device.dmeVersion + "\n");
		sb.append("Release date: 2019-06-21\n");
		// No trailing newline here, because the separator appended next begins with one.
		sb.append("Copyright \u00A9 2018 - Northwind Software");
		sb.append("\n---------------------\n");
		
		// A component line is added only when its version string is non-empty.
		if(!DmeBuildInfo.CSL_VERSION.equals(""))
		{
			sb.append("DMECSL v."+DmeBuildInfo.CSL_VERSION+"\n");
		}		
		if(!SMART_OFFICE_VERSION.equals(""))
		{
			sb.append("SmartOffice v."+SMART_OFFICE_VERSION);
		}		
		
		sb.append("\n---------------------\n\n");
		
		sb.append("This package includes software with the following license:\n");
		sb.append("Apache License 2.0\n");
		sb.append("http://www.apache.org/licenses/LICENSE-2.0.txt");
		
		sb.append("\n\n---------------------\n\n");
		
		sb.append("Portions of this software is Copyright \u00A9 2000 - 2006\n");
		sb.append("The Legion Of The Bouncy Castle (http://www.bouncycastle.org).\n\n");
		
		sb.append("THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED\n");
		sb.append("TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.");
		
		return sb.toString();
	}
}
