package calc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.DisplayFormat;
import unnamed.MainScreen;

public class Stud extends MIDlet implements CommandListener
{
	// variabili
	public String[][]labels;
	public String[][]values;
	public String display="0";
	public String account="0";
	public String operator="0";
	public String version="";
	public String profile="";
	public int memory=0;
	public int lastinput=0;
	public int lastresult=0;
	public int precision=0;
	public boolean enablesound=true;
	public DisplayFormat format;
	public boolean firststart=true;
	public boolean show_history=true;
	public boolean autosave=true;
	public boolean enablevibrate=true;
	public boolean confirmexit=true;
	public boolean showhints=true;
	public boolean roundresults=true;
	public boolean enablekeyclick=true;
	public boolean darkmode=false;
	public boolean showgrid=true;
	public boolean largefont=true;
	public boolean animate=true;
	public int decimalplaces=0;
	
	// comandi
	public Command dismissCommand=new Command("\ufffd\ufffd\ufffd\ufffd\ufffd",Command.ITEM,3);
	
	// metodi
	public final void pauseApp(){}
			
	public final void startApp() throws MIDletStateChangeException
	{
		// startApp runs again when the app resumes from pause, so this guard limits setup, loading
		// and the main screen to the first call.
		if(firststart)
		{
			format=new DisplayFormat(){{mode=10;base=30;antialiasing=16;screenmode=0;decseparator='.';roundresults=true;thousandseparator='\0';indentation=0;}};
			version="1.5.0";
			profile="DEFAULT";
			
			labels=new String[4][9];
			values=new String[4][9];
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<9;j++)
				{
					labels[i][j]=new String("");
					values[i][j]=new String("");
				}
			}
			
			try{Display.getDisplay(this);}catch(Exception e){}
			launch();
			
			firststart=false;
		}
	}
	
	public final void launch()
	{
		// labels, values and format must already exist, because loading writes into them.
		loadSettings();
		new MainScreen(Display.getDisplay(this),this);
	}

	public final void loadSettings()
	{
		try
		{
			RecordStore rs=RecordStore.openRecordStore("calc_settings",true);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			
			// Only the first record is read, since saveSettings keeps the store at one record.
			if(re.hasNextElement())
			{
				ByteArrayInputStream bais=new ByteArrayInputStream(re.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				display=dis.readUTF();
				// Reads must follow exactly the order and types saveSettings writes; a change in
				// one field shifts every later value.
				for(int i=0;i<4;i++)
				{
					for(int j=0;j<9;j++)
					{
						labels[i][j]=dis.readUTF();
						values[i][j]=dis.readUTF();
					}
				}
				account=dis.readUTF();
				operator=dis.readUTF();
				precision=dis.readInt();
				// Only screenmode and antialiasing are stored; the other format fields come from
				// the startApp defaults on each launch.
				format.screenmode=dis.readInt();
				format.antialiasing=dis.readInt();
				memory=dis.readInt();
				lastinput=dis.readInt();
				lastresult=dis.readInt();
				enablesound=dis.readBoolean();
				show_history=dis.readBoolean();
				autosave=dis.readBoolean();
				enablevibrate=dis.readBoolean();
				confirmexit=dis.readBoolean();
				showhints=dis.readBoolean();
				roundresults=dis.readBoolean();
				enablekeyclick=dis.readBoolean();
				darkmode=dis.readBoolean();
				showgrid=dis.readBoolean();
				largefont=dis.readBoolean();
				animate=dis.readBoolean();
				decimalplaces=dis.readInt();
			}
			
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			// A record shorter than this layout ends in EOFException. Fields read before that
			// point take the stored values, the rest keep their defaults, and no alert is shown.
			if(e instanceof EOFException){}
			else{showError(e,"LoadSettings");}
		}
	}
	
	public final void saveSettings()
	{
		try
		{
			RecordStore rs=RecordStore.openRecordStore("calc_settings",true);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			// Deletes all earlier records so the store holds only the record added below.
			while(re.hasNextElement()){rs.deleteRecord(re.nextRecordId());}
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			dos.writeUTF(display);
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<9;j++)
				{
					// writeUTF throws on a null string or one over 65535 encoded bytes, which
					// aborts the whole save.
					dos.writeUTF(labels[i][j]);
					dos.writeUTF(values[i][j]);
				}
			}
			dos.writeUTF(account);
			dos.writeUTF(operator);
			dos.writeInt(precision);
			dos.writeInt(format.screenmode);
			dos.writeInt(format.antialiasing);
			dos.writeInt(memory);
			dos.writeInt(lastinput);
			dos.writeInt(lastresult);
			dos.writeBoolean(enablesound);
			dos.writeBoolean(show_history);
			dos.writeBoolean(autosave);
			dos.writeBoolean(enablevibrate);
			dos.writeBoolean(confirmexit);
			dos.writeBoolean(showhints);
			dos.writeBoolean(roundresults);
			dos.writeBoolean(enablekeyclick);
			dos.writeBoolean(darkmode);
			dos.writeBoolean(showgrid);
			dos.writeBoolean(largefont);
			dos.writeBoolean(animate);
			dos.writeInt(decimalplaces);
			
			byte[]data;
			data=baos.toByteArray();
			rs.addRecord(data,0,data.length);
			baos.close();
			rs.closeRecordStore();
		}
		catch(Exception x)
		{showError(x,"SaveSettings");}
	}

	public final void commandAction(Command c, Displayable d){}
	
	public final void destroyApp(boolean un) throws MIDletStateChangeException
	{
		// Settings are saved before the MIDlet reports itself destroyed.
		saveSettings();
		notifyDestroyed();
	}

	public final void showError(Exception x, String loc)
	{
		Alert a=new Alert("Exception occured",x.toString()+" : "+x.getMessage()+" : ocurred at "+loc,null,AlertType.ERROR);
		// The alert stays on screen until it is dismissed.
		a.setTimeout(Alert.FOREVER);
		a.addCommand(dismissCommand);
		System.err.println("[Students Calculator EXCEPTION]: "+x.toString()+" : "+x.getMessage()+" : ocurred at "+loc);
		Display.getDisplay(this).setCurrent(a);
	}
}
