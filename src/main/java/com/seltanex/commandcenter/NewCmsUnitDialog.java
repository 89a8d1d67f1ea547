/*
 * Shows a modal Swing dialog that collects the settings for a new unit, or edits an existing one,
 * and returns the result as a UnitData. Each constructor builds the widgets through createGui, the
 * edit constructor then fills them from the stored unit, and both finish by attaching the address
 * listener. The caller then calls getNewUnit, which shows the dialog and blocks until Save or
 * Cancel disposes it. On Save, actionPerformed validates the input and copies widget values into
 * the dialog's fields, and getNewUnit builds its result mostly from those fields. A Unit Type
 * combo switches a CardLayout between SolarTech, NTCIP and simulated-unit panels. Many widgets are
 * built only for some asset types or account rights, so most reads are null-checked.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.solarnet.ForeignSensorApiTypes;
import com.seltanex.util.MessageBoardTypes;
import com.seltanex.util.SpringUtilities;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewCmsUnitDialog implements ActionListener, ItemListener
{
    /**
     * The class name is the tag passed to each Log call in this dialog.
     */
    private static final String LOG_ID = NewCmsUnitDialog.class.getName();

    // TODO better constructor interface so we don't have to keep adding args.

    String id;
    /**
     * These are working copies of the unit's settings. The edit constructor seeds them from the
     * stored unit, actionPerformed overwrites them from the widgets on Save, and getNewUnit reads
     * them. connType ends up as one of the CONNECTION_TYPE_ values or the literal "ntcip".
     */
    String connType;
    String connAddr;
    String description;
    String fontSet;
    String password;
    String foreignSensorUsername;
    String foreignSensorClientId;
    String foreignSensorClientSecret;
    String foreignSensorId;
    String foreignSensorApi;
    String transportType;

    /**
     * canceled is false only after Save passes validation. getNewUnit sets it to true before
     * showing the dialog, so closing the window any other way makes getNewUnit return null.
     */
    boolean canceled;
    boolean autoOpen;

    JDialog dialog;
    /**
     * idInput and descriptionInput are always built. The other text fields exist only when
     * createGui's conditions for their rows hold, and are null otherwise.
     */
    JTextField idInput;
    JTextField connAddrInput;
    JTextField descriptionInput;
    JTextField passwordInput;
    /**
     * This field is always created on the NTCIP card with the text 161. evaluateAddressInput
     * relies on it being present.
     */
    JTextField ntcipConnPortInput;

    /**
     * These four fields are created only for asset type 7, so for other types they stay null and
     * the matching String fields keep whatever the edit constructor loaded.
     */
    JTextField foreignSensorUsernameInput;
    JTextField foreignSensorClientIdInput;
    JTextField foreignSensorClientSecretInput;
    JTextField foreignSensorIdInput;

    JCheckBox autoOpenInput;

    /**
     * connTypeInput exists only for message boards that are new, not on SolarNet, or
     * connectionless. ntcipTransportInput and mockUnitTypeInput are always built. fontSetInput is
     * built only when solarnet is false, and foreignSensorApiInput only for asset type 7.
     */
    JComboBox<String> connTypeInput;
    JComboBox<String> ntcipTransportInput;
    JComboBox<String> mockUnitTypeInput;
    JComboBox<String> fontSetInput;
    JComboBox<String> foreignSensorApiInput;

    /**
     * actionPerformed tells these buttons apart by comparing object identity with the event
     * source.
     */
    JButton saveButton;
    JButton cancelButton;

    /**
     * This is null when adding a unit. When editing, getNewUnit passes it to the UnitData
     * constructor and then overwrites only the fields this dialog manages. createGui also reads it
     * to decide which rows to build.
     */
    final UnitData unitToEdit;

    // values for types in saved unit file
    private final String CONNECTION_TYPE_SOLARNET = "SolarNet";
    /**
     * The Connectionless display choice is also stored as "secure". That case is marked by
     * useConnectionlessProtocol, which getNewUnit sets from the combo selection.
     */
    private final String CONNECTION_TYPE_SECURE = "secure";
    private final String CONNECTION_TYPE_SECURE_MODEM = "secure/modem";
    private final String CONNECTION_TYPE_TCP_MUX = "tcp/mux";
    private final String CONNECTION_TYPE_MODEM = "modem";
    private final String CONNECTION_TYPE_SYNTHETIC = "synthetic";
    /**
     * inet is the fallback display when the edit constructor finds a stored type that matches none
     * of the other constants.
     */
    private final String CONNECTION_TYPE_INET = "inet";

    // Text shown to User, which get translated.
    private final String solarnetName = TR.get( "SolarNet");
    /**
     * actionPerformed maps these display names back to stored values by string equality. The text
     * offered in connTypeInput must therefore be exactly these field values.
     */
    private final String connectionlessName = TR.get( "Connectionless, 3.2.8 and Newer");
    private final String secureName = TR.get( "TCP/IP Network Secure, 2.1.0 and Newer");
    private final String tcpmuxName = TR.get( "TCP/IP Network Enhanced (Single Port), 1.9.0 and Newer");
    private final String inetName = TR.get( "TCP/IP Network Standard (Multiport), All Versions");
    private final String secureModemName = TR.get( "Point-to-Point Serial Dialup Secure, 2.1.0 and Newer");
    private final String modemName = TR.get( "Point-to-Point Serial Dialup, 1.9.0 and Newer");
    private final String syntheticName = TR.get( "Synthetic Unit");

    /**
     * These are the NTCIP transport labels. actionPerformed stores them as lowercase udp, tcp or
     * pmpp, and the edit constructor maps back, using UDP for anything else.
     */
    private final String UDP = "UDP";
    private final String PMPP="PMPP over TCP";
    private final String TCP="TCP";

    /**
     * This is the only non-empty mock type on the NTCIP card. When the simulated-unit card is
     * chosen instead, the literal "mock" is stored.
     */
    private final String MOCK_NTCIP_UNIT = "mock_ntcip";

    private JCheckBox activeCheckbox;
    private boolean active = true;

    /**
     * orgInput lists only enabled organizations, sorted by name. On Save, organizationID takes the
     * id of the selected entry.
     */
    private JComboBox<MsgOrganizationList.Organization> orgInput;
    private String organizationID;
    private JTextField hostLabel;
    protected String hostID;                // If set, the new unit has a host.
    /**
     * This checkbox enables the latitude and longitude fields. getNewUnit stores their values only
     * while it is checked.
     */
    private JCheckBox fixedMount;
    private JTextField latitude;
    private JTextField longitude;
    private JLabel latitudeLabel;
    private JLabel longitudeLabel;
    /**
     * solarcommIDInput is built only for accounts that can create organizations.
     * factorySerialNumberInput is built only when organizations are supplied.
     */
    private JTextField solarcommIDInput;
    private JTextField factorySerialNumberInput;

    JComboBox<String> protocolInput;
    /**
     * These strings serve both as the items of protocolInput and as the CardLayout keys, so
     * itemStateChanged can pass the selected item straight to show. Their order fixes the indexes
     * tested elsewhere: 0 is SolarTech, 1 is NTCIP and 2 is simulated.
     */
    static final String SOLARTECHCARD = "SolarTech Unit";
    static final String NTCIPCARD = "NTCIP Unit";
    static final String MOCK_CARD = "Simulated Unit";
    private JPanel cards;
    /**
     * An empty string here means a SolarTech unit. actionPerformed sets both fields on Save
     * according to the chosen card.
     */
    private String ntcipTransportType = "";
    private String mockUnitType = "";
    /**
     * This is kept current by the mockMbTypes listener. It is written to the unit only when
     * mockUnitType is non-empty.
     */
    private String messageBoardType = "fullmatrix";
    JPanel solartechCard;
    JPanel ntcipCard;
    JPanel mockCard;


    /**
     * Both dates are shown in the "%tB %te, %tY" layout (full month name, day, four-digit year).
     * getNewUnit parses them back with the default DateFormat.
     */
    private JTextField initializationDate;
    private JTextField serviceRenewalDate;
    /**
     * Periods are in milliseconds and listed in ascending order, which the edit constructor's
     * search relies on. The l suffix makes the arithmetic long. One month is 31 × 86,400,000 =
     * 2,678,400,000 ms, already above the int maximum of 2,147,483,647, and Lifetime reaches
     * 3,153,600,000,000 ms.
     */
    private static final ServicePeriod[] SERVICE_PERIODS =
        { new ServicePeriod( "1 Month", 31l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "2 Months", 62l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "3 Months", 93l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "6 Months", 186l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "1 Year", 365l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "2022 3G", 570l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "2 Years", 2 * 365l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "3 Years", 3 * 365l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "4 Years", 4 * 365l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "5 Years", 5 * 365l * 24 * 60 * 60 * 1000)
        , new ServicePeriod( "Lifetime",  100 * 365l * 24 * 60 * 60 * 1000)
        };
    /**
     * Each dialog gets its own model over the shared array. DefaultComboBoxModel starts with the
     * first entry, 1 Month, selected.
     */
    private final DefaultComboBoxModel<ServicePeriod> servicePeriodModel = new DefaultComboBoxModel<ServicePeriod>( SERVICE_PERIODS);
    private JComboBox<ServicePeriod> servicePeriod;
    /**
     * This holds the last organization string seen, starting from the caller's
     * currentOrganization. It lets a change of organization be detected before the renewal-date
     * prompt is offered.
     */
    private String currentlySelectedOrganization;
    private JCheckBox dopplerRadarOverride;
    private JComboBox<String> mockMbTypes;


    /**
     * messageboard is passed as true and arrowBoard as false, so a new unit always gets the
     * Password row and the message-board connection-type row. The location fields start disabled
     * until Permanent Location is checked.
     */
    public NewCmsUnitDialog(JFrame parent, boolean solarnet, boolean commandCenter, int assetType, MsgOrganizationList.Organization[] organizations, String currentOrganization)
    {
        this.unitToEdit = null;
        createGui( parent, solarnet, commandCenter, true, false, organizations, currentOrganization, assetType);
        setLocationOverrideEnabled( false);
        listenForSolarCommAddress();
    }

    // Constructor for editing existing unit
    public NewCmsUnitDialog(JFrame parent, UnitData data, boolean solarnet, boolean commandCenter, boolean messageboard, boolean arrowBoard, MsgOrganizationList.Organization[] organizations, String currentOrganization)
    {
        // This must be assigned before createGui, because createGui reads unitToEdit to choose
        // rows and initial selections.
        this.unitToEdit = data;
        createGui( parent, solarnet, commandCenter, messageboard, arrowBoard, organizations, currentOrganization, data.assetType);

        idInput.setText(this.id = data.id);

        connType = data.connectionType;
        transportType = data.ntcipTransportType;

        // mockUnitType can be in several states - set up here to handle all of them.
        // Handles no mockUnit, "none" as no mockUnit, and mockUnit types.
        String mu = data.mockUnitType;
        if(mu == null) {
            mu = "(none)";
        }
        // mockUnitTypeInput holds only "(none)" and mock_ntcip. For a non-editable combo,
        // setSelectedItem with any other value leaves the current selection in place.
        if(mockUnitTypeInput != null) {
            mockUnitTypeInput.setSelectedItem(mu);
        }

        descriptionInput.setText(this.description = data.description);
        password = data.password;
        // The field always takes the stored value, but the widget is filled only when it exists
        // and the value is non-null. getNewUnit can then still write the value back when no widget
        // was built.
        if ( passwordInput != null && password != null)
            passwordInput.setText( password);

        foreignSensorUsername = data.foreignSensorUsername;
        if ( foreignSensorUsernameInput != null && foreignSensorUsername != null)
            foreignSensorUsernameInput.setText( foreignSensorUsername);
        foreignSensorClientId = data.foreignSensorClientId;
        if ( foreignSensorClientIdInput != null && foreignSensorClientId != null)
            foreignSensorClientIdInput.setText( foreignSensorClientId);
        foreignSensorClientSecret = data.foreignSensorClientSecret;
        if ( foreignSensorClientSecretInput != null && foreignSensorClientSecret != null)
            foreignSensorClientSecretInput.setText( foreignSensorClientSecret);
        foreignSensorId = data.foreignSensorId;
        if ( foreignSensorIdInput != null && foreignSensorId != null)
            foreignSensorIdInput.setText( foreignSensorId);
        // The stored API key is turned into its description for the combo. actionPerformed turns
        // the selection back into a key on Save.
        foreignSensorApi = ForeignSensorApiTypes.getApiDescriptionFromKey( data.foreignSensorApi);
        if ( foreignSensorApiInput != null && foreignSensorApi != null)
            foreignSensorApiInput.setSelectedItem( foreignSensorApi);

        if(autoOpenInput != null) {
            autoOpenInput.setSelected(autoOpen = data.autoOpen);
        }

        active = data.active;
        if ( activeCheckbox != null)
            activeCheckbox.setSelected( active);

        // A missing fontset is shown as US. The combo offers Auto-detect, US and International.
        String fs = data.fontset;
        if ( fs == null)
            fs = "US";
        if(fontSetInput != null) {
            fontSetInput.setSelectedItem( fontSet = fs);
        }

        // keep the existing host unless the user picks another one
        hostID = data.hostID;
        // The host is found through the asset map and its id is shown. The label reads Unknown
        // Unit when the lookup returns null, and None when no host id is stored.
        if ( hostLabel != null)
        {
            if ( data.hostID != null && !"".equals( data.hostID))
            {
                PowerUnit u = (PowerUnit)CommandCenter.getAssets().get( data.hostID);
                if ( u != null) {
                    hostLabel.setText( u.unitData.id);
                }
                else {
                    hostLabel.setText( "Unknown Unit");
                }
            }
            else {
                hostLabel.setText( "None");
            }
        }

        // if this is an ntcip unit we need to select the right protocolInput
        if("ntcip".equals(connType))
        {
            // This is queued on the event thread, so it runs after the constructor has returned.
            // Selecting index 1 fires itemStateChanged, which flips the cards to the NTCIP panel.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    if (protocolInput != null)
                    {
                        protocolInput.requestFocus();
                        protocolInput.setSelectedIndex(1);
                    }
                }
            });

            // The stored transport is mapped to its label. Values other than pmpp and tcp,
            // including null, show UDP.
            if(ntcipTransportInput != null)
            {
                if ("pmpp".equals(transportType))
                    ntcipTransportInput.setSelectedItem(PMPP);
                else if  ("tcp".equals(transportType))
                    ntcipTransportInput.setSelectedItem(TCP);
                else
                    ntcipTransportInput.setSelectedItem(UDP);
            }

            // the stored address is "host:port"
            if (connAddrInput != null && data.connectionAddress.contains(":") )
            {
                // For example, "somehost:1161" fills the host field with somehost and the port
                // field with 1161.
                String[] address = data.connectionAddress.split(":");
                connAddrInput.setText(address[0]);
                ntcipConnPortInput.setText(address[1]);

                // For this fixed host the transport, unit type and port are locked.
                // evaluateAddressInput does the same on later edits, but its listener is attached
                // only at the end of this constructor, so setText above does not trigger it.
                if(connAddrInput.getText().equals("ntcip.vendor.example"))
                {
                    ntcipTransportInput.setEnabled(false);
                    if (protocolInput != null)
                        protocolInput.setEnabled(false);
                    ntcipConnPortInput.setEnabled(false);
                }
            }
            else if (connAddrInput != null)
            {
                // Without a colon the whole address goes into the host field, and the port field
                // keeps its default of 161.
                connAddrInput.setText(data.connectionAddress);
            }

        }
        else if(CONNECTION_TYPE_SYNTHETIC.equals(connType))
        {
            // The saved board type is restored. The queued task then selects the simulated-unit
            // card (index 2) and the matching board type in mockMbTypes.
            messageBoardType = data.mbType;

            SwingUtilities.invokeLater(() -> {
                if (protocolInput != null)
                    protocolInput.setSelectedIndex(2);
                mockMbTypes.setSelectedItem(messageBoardType);
            });
        }
        else
        {
            // For other units the stored type is mapped to its display name, falling back to the
            // inet name. The connectionless flag then overrides that choice.
            connType = data.connectionType;
            if (connTypeInput != null)
            {
                if (CONNECTION_TYPE_SOLARNET.equals(connType))
                {
                    connTypeInput.setSelectedItem(solarnetName);
                }
                else if ( CONNECTION_TYPE_SECURE.equals(connType)) {
                    connTypeInput.setSelectedItem(secureName);
                }
                else if ( CONNECTION_TYPE_SECURE_MODEM.equals(connType)) {
                    connTypeInput.setSelectedItem(secureModemName);
                }
                else
                    if (CONNECTION_TYPE_TCP_MUX.equals(connType)) {
                        connTypeInput.setSelectedItem(tcpmuxName);
                    }
                    else
                        if ( CONNECTION_TYPE_MODEM.equals(connType))
                            connTypeInput.setSelectedItem(modemName);
                        else
                            if ( CONNECTION_TYPE_SYNTHETIC.equals(connType))
                                connTypeInput.setSelectedItem(syntheticName);
                            else
                                connTypeInput.setSelectedItem(inetName);

                if ( data.useConnectionlessProtocol)
                {
                    connTypeInput.setSelectedItem(connectionlessName);
                    Log.info( LOG_ID, "using the connectionless protocol!");
                }
            }

            // connAddr is seeded as well as the field, so getNewUnit still has the stored address
            // if Save does not overwrite it.
            if(connAddrInput != null) {
                connAddrInput.setText(this.connAddr = data.connectionAddress);
            }

            if ( factorySerialNumberInput != null)
            {
                factorySerialNumberInput.setText( data.factorySerialNumber);
            }

        }

        // Any override above -500.0 is treated as set. getNewUnit writes -50000.0 when the
        // location is not fixed, so those fields stay blank.
        fixedMount.setSelected( data.fixedLocation);
        if ( data.latitudeOverride > -500.0)
        {
            try {
                // Written with eight decimal places, so 12.5 is shown as 12.50000000.
                latitude.setText( String.format( "%.8f", data.latitudeOverride));
            }
            catch ( Exception ex) {
                Log.warn( LOG_ID, ex);
            }
        }
        if ( data.longitudeOverride > -500.0)
        {
            try {
                longitude.setText( String.format( "%.8f", data.longitudeOverride));
            }
            catch ( Exception ex) {
                Log.warn( LOG_ID, ex);
            }
        }
        if ( solarcommIDInput != null)
        {
            solarcommIDInput.setText( data.solarcommID);
        }
        // A long timestamp is formatted three times, once each for month name, day of month and
        // year.
        if ( initializationDate != null)
            initializationDate.setText( String.format("%tB %te, %tY", data.initializationDate, data.initializationDate, data.initializationDate));
        if ( serviceRenewalDate != null)
            serviceRenewalDate.setText( String.format("%tB %te, %tY", data.serviceRenewalDate, data.serviceRenewalDate, data.serviceRenewalDate));
        if ( servicePeriod != null)
        {
            // This picks the first period not shorter than the stored one. For example, a stored
            // 40 days (3,456,000,000 ms) passes 1 Month (31 days) and stops at 2 Months (62 days).
            for ( int i=0; i<SERVICE_PERIODS.length; i++)
                if ( data.servicePeriod <= SERVICE_PERIODS[ i].period)
                {
                    servicePeriod.setSelectedItem( SERVICE_PERIODS[ i]);
                    break;
                }
        }
        // This matches the enabled state of the latitude and longitude fields to the restored
        // checkbox.
        setLocationOverrideEnabled( data.fixedLocation);
        if ( dopplerRadarOverride != null)
            dopplerRadarOverride.setSelected( data.dopplerRadarOverride);
        // The listener is attached last, so filling the address field above does not queue any
        // evaluation.
        listenForSolarCommAddress();
    }

    /**
     * Each insert, remove or attribute change in the connection-address field queues
     * evaluateAddressInput. Queuing it on the event thread lets the evaluation run after the
     * document notification has finished.
     */
    private void listenForSolarCommAddress()
    {
        if ( connAddrInput != null)
        {
            connAddrInput.getDocument().addDocumentListener( new DocumentListener(){
                @Override
                public void changedUpdate(DocumentEvent e) {
                    SwingUtilities.invokeLater( () -> evaluateAddressInput());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    SwingUtilities.invokeLater( () -> evaluateAddressInput());
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    SwingUtilities.invokeLater( () -> evaluateAddressInput());
                }
            });
        }
    }

    /**
     * When the address equals the fixed host, this forces UDP (index 0), the NTCIP unit type
     * (index 1) and port 161, and disables those controls. Any other text enables them again but
     * leaves their current values as they are.
     */
    private void evaluateAddressInput()
    {
        if(connAddrInput.getText().equals("ntcip.vendor.example"))
        {
            ntcipTransportInput.setSelectedIndex(0);
            ntcipTransportInput.setEnabled(false);

            if (protocolInput != null)
            {
                protocolInput.setSelectedIndex(1);
                protocolInput.setEnabled(false);
            }

            ntcipConnPortInput.setText("161");
            ntcipConnPortInput.setEnabled(false);
        }
        else
        {
            ntcipTransportInput.setEnabled(true);
            if (protocolInput != null)
                protocolInput.setEnabled(true);
            ntcipConnPortInput.setEnabled(true);
        }
    }

    // Builds the dialog's components
    public void createGui( JFrame parent, boolean solarnet, boolean commandCenter, boolean messageboard, boolean arrowBoard, MsgOrganizationList.Organization[] organizations, String currentOrganization, int assetType)
    {
        // The organization prompt in actionPerformed compares later selections against this
        // starting value.
        currentlySelectedOrganization = currentOrganization;
        // The dialog is modal, so dialog.setVisible(true) in getNewUnit blocks until the dialog is
        // disposed.
        dialog = new JDialog(parent, TR.get("Add a New Unit"), true);

        Container c = dialog.getContentPane();
        c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

        JPanel p;
        JLabel l;
        JTextField t;
        Box line;
        Box b;

        // Each row adds one label and one component, and rowCount counts those pairs.
        // makeCompactGrid lays the panel out as rowCount rows of two columns, so the count must
        // match what was added.
        p = new JPanel(new SpringLayout());
        int rowCount = 0;

        l = new JLabel(TR.get("Name:"), SwingConstants.TRAILING);
        t = idInput = new JTextField(12);
        l.setLabelFor(t);
        p.add(l);
        p.add(t);
        ++rowCount;

        // Because && binds tighter than ||, the address row appears for any new unit. When
        // editing, it appears only if the unit has a connection type and the account can create
        // organizations or the type is not SolarNet.
        if ( unitToEdit == null
                || unitToEdit.connectionType != null && (CommandCenter.getSolarNetAccount().canCreateOrganizations || !"SolarNet".equals( unitToEdit.connectionType)))
        {
            l = new JLabel(TR.get("Connection Address:"), SwingConstants.TRAILING);
            t = connAddrInput = new JTextField(20);
            l.setLabelFor(t);
            p.add(l);
            p.add(t);
            ++rowCount;
        }
        // Asset type 7 gets a set of API-account rows: username here, and client ID, client
        // secret, device ID and API further down.
        if ( assetType == 7)
        {
            l = new JLabel(TR.get("API-account Username:"), SwingConstants.TRAILING);
            foreignSensorUsernameInput = new JTextField( 12);
            p.add(l);
            p.add( foreignSensorUsernameInput);
            ++rowCount;
        }

        // The password row appears for message boards and for asset types 4 and 7. For type 7 it
        // is labelled as the API-account password.
        if(messageboard || assetType == 4 || assetType == 7)
        {
            if ( assetType == 7)
                l = new JLabel(TR.get("API-account Password:"), SwingConstants.TRAILING);
            else
                l = new JLabel(TR.get("Password:"), SwingConstants.TRAILING);
            t = passwordInput = new JTextField(12);
            l.setLabelFor(t);
            p.add(l);
            p.add(t);
            ++rowCount;
        }
        if ( assetType == 7)
        {
            l = new JLabel(TR.get("API-account Client ID:"), SwingConstants.TRAILING);
            foreignSensorClientIdInput = new JTextField(12);
            p.add(l);
            p.add( foreignSensorClientIdInput);
            ++rowCount;
            l = new JLabel(TR.get("API-account Client Secret:"), SwingConstants.TRAILING);
            foreignSensorClientSecretInput = new JTextField(12);
            p.add(l);
            p.add( foreignSensorClientSecretInput);
            ++rowCount;
            l = new JLabel(TR.get("API-device ID:"), SwingConstants.TRAILING);
            foreignSensorIdInput = new JTextField(12);
            p.add(l);
            p.add( foreignSensorIdInput);
            ++rowCount;
            l = new JLabel(TR.get("API:"), SwingConstants.TRAILING);
            // "(none)" is always put first, so the array is never empty. The key for the initial
            // selection is computed at once and recomputed on each change.
            List<String> apiTypeList = new ArrayList<String>();
            apiTypeList.add("(none)");
            apiTypeList.addAll(Arrays.asList(ForeignSensorApiTypes.getAllTypeDescriptions()));
            String[] apiTypes = apiTypeList.toArray(new String[0]);
            foreignSensorApiInput = new JComboBox<>(apiTypes);
            if ( apiTypes.length > 0) {
                foreignSensorApiInput.setSelectedIndex(0);
                foreignSensorApi = ForeignSensorApiTypes.getApiKeyFromDescription( foreignSensorApiInput.getSelectedItem().toString());
            }
            foreignSensorApiInput.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    foreignSensorApi = ForeignSensorApiTypes.getApiKeyFromDescription( foreignSensorApiInput.getSelectedItem().toString());
                }
            });
            p.add(l);
            p.add( foreignSensorApiInput);
            ++rowCount;
        }

        // Auto-Open is offered only outside the command center. autoOpen is saved only when this
        // checkbox exists.
        if(!commandCenter)
        {
            l = new JLabel(TR.get("Auto-Open:"), SwingConstants.TRAILING);
            autoOpenInput = new JCheckBox("", false);
            l.setLabelFor(autoOpenInput);
            p.add(l);
            p.add(autoOpenInput);
            ++rowCount;
        }

        if(!solarnet)// Hide some info that is only meant for those editing the unit file and not used by SolarNet
        {
            // The font set is stored as the selected item's text.
            l = new JLabel(TR.get("Font Set:"), SwingConstants.TRAILING);
            fontSetInput = new JComboBox<String>(new String[] { TR.get("Auto-detect"), TR.get("US"), TR.get("International")});
            p.add(l);
            p.add(fontSetInput);
            ++rowCount;
        }

        l = new JLabel(TR.get("Description:"), SwingConstants.TRAILING);
        t = descriptionInput = new JTextField(40);
        l.setLabelFor(t);
        p.add(l);
        p.add(t);
        ++rowCount;

        // The Location row is built from two vertical boxes: a label column and a column holding
        // the checkbox line and the coordinates line. Together they count as one grid row.
        b = Box.createVerticalBox();
        p.add( b);
        l = new JLabel( TR.get( "Location:"), SwingConstants.TRAILING);
        b.add( l);
        b.add( Box.createVerticalGlue());

        b = Box.createVerticalBox();
        p.add( b);

        line = Box.createHorizontalBox();
        b.add( line);
        fixedMount = new JCheckBox( TR.get( "Permanent Location"));
        line.add( fixedMount);
        // Toggling Permanent Location enables or disables the coordinate inputs straight away.
        fixedMount.addActionListener( new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent arg0) {
                setLocationOverrideEnabled( fixedMount.isSelected());
            }});
        line.add( Box.createHorizontalGlue());

        line = Box.createHorizontalBox();
        b.add( line);
        line.add( latitudeLabel = new JLabel( TR.get( "Latitude:")));
        line.add( Box.createHorizontalStrut( 16));
        line.add( latitude = new JTextField());
        line.add( Box.createHorizontalGlue());
        line.add( longitudeLabel = new JLabel( TR.get( "Longitude:")));
        line.add( Box.createHorizontalStrut( 16));
        line.add( longitude = new JTextField());
        line.setEnabled( false);
        ++rowCount;

        // The Organization row is built only when at least one organization is supplied.
        if ( organizations != null && organizations.length > 0)
        {
            l = new JLabel( TR.get( "Organization:"));

            List<MsgOrganizationList.Organization> activeOrganizations = Arrays.stream( organizations)
              .filter(org -> org.enabled)
              .sorted((org1, org2) -> org1.name.compareTo(org2.name))
              .collect(Collectors.toList());
            orgInput = new JComboBox<MsgOrganizationList.Organization>( activeOrganizations.toArray( new MsgOrganizationList.Organization[0]));

            // The caller's organization may be given by either id or name, and the first enabled
            // match is preselected.
            MsgOrganizationList.Organization cso = activeOrganizations.stream()
              .filter(org -> currentOrganization.equals( org.id) || currentOrganization.equals(org.name))
              .findFirst()
              .orElse(null);

            if(cso != null)
            {
                orgInput.setSelectedItem( cso);
            }
            else
            {
                Log.info( LOG_ID, "Unable to set current organization because it is not known");
            }

            // The listener is added after the preselection, so the programmatic selection does not
            // raise the renewal-date prompt.
            orgInput.addActionListener( this);
            l.setLabelFor( orgInput);
            p.add( l);
            p.add( orgInput);
            ++rowCount;
        }


      /* ===========================================================
       * protocolInput for selecting ntcip or solartech units       *
       * ===========================================================
       */

        // File for testing connAddrInput when the solartechCard JPanel disappears
        File f = new File("/home/devuser/conditional_test_file.txt");

        // The Unit Type selector appears only if the account has NTCIP available, can create
        // organizations, or a particular local file exists. Without it protocolInput stays null
        // and the SolarTech card is the one shown.
        if ((CommandCenter.getSolarNetAccount().ntcipAvailable || CommandCenter.getSolarNetAccount().canCreateOrganizations || f.exists()))
        {
            JLabel protocolLabel = new JLabel(TR.get("Unit Type:"), SwingConstants.TRAILING);

            // Simulated units are only offered when App.hasThePower is set
            String[] protocols = { SOLARTECHCARD, NTCIPCARD };
            if(App.hasThePower) {
                protocols = new String[] { SOLARTECHCARD, NTCIPCARD, MOCK_CARD };
            }
            // itemStateChanged receives the combo's selection events and shows the card named by
            // the item.
            protocolInput = new JComboBox<String>(protocols);
            protocolInput.setEditable(false);
            protocolInput.addItemListener(this);
            protocolLabel.setLabelFor(protocolInput);
            p.add(protocolLabel);
            p.add(protocolInput);

            ++rowCount;
        }

        // This lays out the first panel, which holds the general unit rows.
        SpringUtilities.makeCompactGrid(p,  rowCount, 2, 6, 6, 6, 6);

        c.add(p);
      /* ===========================================================
       * Panel for messageboard or arrowboard                       *
       * Actually this is only for looking up the connections type  *
       * ===========================================================
       */

        p = new JPanel(new SpringLayout());
        // This second panel becomes the SolarTech card, so its rows are visible only while that
        // card is shown.
        rowCount = 0;

        // Only for message boards that are new, not on SolarNet, or use the connectionless protocol
        if ( messageboard && (unitToEdit == null || !"SolarNet".equals( unitToEdit.connectionType) || unitToEdit.useConnectionlessProtocol))
        {
            // This row gives the message-board connection type, stored in the unit as one of the
            // CONNECTION_TYPE_ values.
            l = new JLabel( TR.get( "Connection Type:"), SwingConstants.TRAILING);
            String[] types;
            // SolarNet users choose only between Secure and Connectionless. Otherwise the five
            // file-based connection types are offered.
            if ( solarnet)
            {
                types = new String[] { secureName, connectionlessName};
            }
            else {
                types = new String[] { secureName, inetName, tcpmuxName, secureModemName, modemName};
            }
            connTypeInput = new JComboBox<String>(types);

            // Preselection follows this order: connectionless for a SolarNet unit using it, Secure
            // for other SolarNet cases and for new units, and otherwise the edited unit's stored
            // type.
            if ( solarnet && unitToEdit != null && unitToEdit.useConnectionlessProtocol)
                connTypeInput.setSelectedItem(connectionlessName);
            else
                if ( solarnet)
                    connTypeInput.setSelectedItem(secureName);
                else
                    if ( unitToEdit != null)
                    {
                        // A null type is switched as "" and falls to the default. So null, "modem"
                        // and any unknown value all show the modem name, while "inet" shows the
                        // inet name.
                        switch( unitToEdit.connectionType == null ? "" : unitToEdit.connectionType)
                        {
                        case CONNECTION_TYPE_SECURE:
                            connTypeInput.setSelectedItem(secureName);
                            break;
                        case CONNECTION_TYPE_TCP_MUX:
                            connTypeInput.setSelectedItem(tcpmuxName);
                            break;
                        case CONNECTION_TYPE_INET:
                            connTypeInput.setSelectedItem(inetName);
                            break;
                        case CONNECTION_TYPE_SECURE_MODEM:
                            connTypeInput.setSelectedItem(secureModemName);
                            break;
                        case CONNECTION_TYPE_SYNTHETIC:
                            connTypeInput.setSelectedItem( syntheticName);
                            break;
                        default:
                            connTypeInput.setSelectedItem(modemName);
                        }
                    }
                    else
                        connTypeInput.setSelectedItem(secureName);

            l.setLabelFor(t);
            p.add(l);
            p.add(connTypeInput);
            ++rowCount;
        }

        // The Factory Unit ID row appears only when organizations are supplied, the same condition
        // as the Organization row.
        if ( organizations != null && organizations.length > 0)
        {
            l = new JLabel( TR.get( "Factory Unit ID:"), SwingConstants.TRAILING);
            t = factorySerialNumberInput = new JTextField(40);
            l.setLabelFor( t);
            p.add( l);
            p.add( t);
            ++rowCount;
        }

        // Asset type 4 gets a Host Unit row: a read-only text field plus a button that opens the
        // host chooser.
        if ( assetType == 4)
        {
            l = new JLabel( TR.get( "Host Unit:"), SwingConstants.TRAILING);
            p.add( l);

            Box b1 = Box.createHorizontalBox();
            p.add( b1);

            // configure and add the host labels editable component
            hostLabel = new JTextField( "None");
            hostLabel.setEditable( false);
            hostLabel.setFocusable( false);
            b1.add( hostLabel);

            // configure and add the host choose button
            JButton button = new JButton( TR.get( "Change..."));
            b1.add( button);
            // A null result leaves the host as it was. An empty string clears it and shows None.
            // Any other id is looked up in the asset map to display the host's id and is kept in
            // hostID.
            button.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    ChooseHostUnitDialog d = new ChooseHostUnitDialog( CommandCenter.frame);
                    String id;
                    if ( NewCmsUnitDialog.this.unitToEdit == null)
                        id = d.getHost( null, null);
                    else
                        id = d.getHost(NewCmsUnitDialog.this.unitToEdit, NewCmsUnitDialog.this.unitToEdit.hostID);
                    if ( id != null)
                    {
                        if ( "".equals( id)) {
                            hostLabel.setText( "None");
                            hostID = null;
                        }
                        else
                        {
                            PowerUnit u = (PowerUnit)CommandCenter.getAssets().get( id);
                            hostLabel.setText( u.unitData.id);
                            hostID = id;
                        }
                    }
                }
            });

            ++rowCount;
        }

        // This panel is wrapped in a plain JPanel that serves as the SolarTech card.
        SpringUtilities.makeCompactGrid( p,  rowCount, 2, 6, 6, 6, 6);
        solartechCard = new JPanel();
        solartechCard.add( p);


      /* ===========================================================
       * Panel for NTCIP units
       * ===========================================================
       */

        p = new JPanel( new SpringLayout());
        rowCount = 0;

        // UDP is placed first, so index 0, which evaluateAddressInput forces, means UDP.
        String[] types = { UDP, TCP, PMPP};
        ntcipTransportInput = new JComboBox<String>(types);
        l = new JLabel(TR.get( "Connection Type:"), SwingConstants.TRAILING);
        l.setLabelFor(t);

        p.add( l);
        p.add( ntcipTransportInput);
        ++rowCount;

        String[] mock_types = {"(none)", MOCK_NTCIP_UNIT };
        mockUnitTypeInput = new JComboBox<String>(mock_types);
        l = new JLabel(TR.get( "Mock Unit Type:"), SwingConstants.TRAILING);
        l.setLabelFor(t);

        p.add( l);
        p.add( mockUnitTypeInput);
        ++rowCount;

        // The port starts at 161. On Save it is joined to the host as host:port.
        l = new JLabel(TR.get( "Connection Port:"), SwingConstants.TRAILING);
        t = ntcipConnPortInput = new JTextField ( 20);
        t.setText("161");
        t.setToolTipText("Default port is 161. Enter an alternative port here if necessary.");
        l.setLabelFor(t);

        p.add( l);
        p.add( t);
        ++rowCount;

        SpringUtilities.makeCompactGrid(p,  rowCount, 2, 6, 6, 6, 6);
        ntcipCard = new JPanel();
        ntcipCard.add(p);

      /* ===========================================================
       * Panel for Mock units
       * ===========================================================
       */

        mockCard = new JPanel();
        // messageBoardType follows each selection, so it always holds the board type chosen on the
        // simulated-unit card.
        mockMbTypes = new JComboBox<String>(MessageBoardTypes.MB_TYPES);
        mockMbTypes.addActionListener( ev -> messageBoardType = (String)mockMbTypes.getSelectedItem());
        mockCard.add(mockMbTypes);

      /* ===========================================================
       * Panel for selecting between ntcip and solartech units      *
       * Adds the cards for ntcipCard and solartechCard             *
       * ===========================================================
       */

        cards = new JPanel( new CardLayout());
        // The cards are registered under the same names as the protocol combo items. CardLayout
        // shows the first card added, SolarTech, until the selection changes.
        cards.add(solartechCard, SOLARTECHCARD);
        cards.add(ntcipCard , NTCIPCARD);
        cards.add(mockCard, MOCK_CARD);
        c.add(cards);

      /* ===========================================================
       * Panel add for attached equipment                           *
       * ===========================================================
       */

        if ( assetType == 0)
        {
            // Asset type 0 gets an Attached Equipment panel holding the Doppler Radar override.
            // The panel's second row is a 128-pixel spacer.
            p = new JPanel( new SpringLayout());
            c.add( p);

            rowCount = 0;
            p.setBorder( BorderFactory.createTitledBorder( TR.get( "Attached Equipment")));

            if ( assetType == 0)
            {
                l = new JLabel( TR.get( "Doppler Radar:"), SwingConstants.TRAILING);
                JCheckBox cb = dopplerRadarOverride = new JCheckBox(  TR.get( "Force Doppler Radar Present"));
                cb.setToolTipText(  TR.get( "If checked, the unit is treated as having a doppler radar attached even if the system cannot auto-detect it."));
                l.setLabelFor( cb);
                p.add( l);
                p.add( cb);
                ++rowCount;
            }

            // Add spacer under the ComboBox on the first Column
            p.add(Box.createHorizontalStrut(128));
            p.add(Box.createHorizontalGlue());
            ++rowCount;

            SpringUtilities.makeCompactGrid( p,  rowCount, 2, 6, 6, 6, 6);
        }

      /* ===========================================================
       * Panel for SolarComm details                                *
       * ===========================================================
       */

        if ( CommandCenter.getSolarNetAccount().canCreateOrganizations)
        {
            // SolarComm details appear only for accounts that can create organizations, and
            // getNewUnit parses the dates only under the same condition.
            p = new JPanel( new SpringLayout());
            c.add( p);

            rowCount = 0;
            p.setBorder( BorderFactory.createTitledBorder( TR.get( "SolarComm")));

            l = new JLabel( TR.get( "SolarNet ID:"), SwingConstants.TRAILING);
            t = solarcommIDInput = new JTextField( 40);
            l.setLabelFor( t);
            p.add( l);
            p.add( t);
            ++rowCount;

            // The initialization date is read-only. The renewal date stays editable and can also
            // be reset to today when the organization changes.
            l = new JLabel(TR.get("Initialization Date:"));
            initializationDate = new JTextField();
            initializationDate.setEditable( false);
            l.setLabelFor( initializationDate);
            p.add( l);
            p.add( initializationDate);
            ++rowCount;

            l = new JLabel(TR.get("Service Renewal Date:"));
            serviceRenewalDate = new JTextField();
            l.setLabelFor( serviceRenewalDate);
            p.add( l);
            p.add( serviceRenewalDate);
            ++rowCount;

            l = new JLabel(TR.get("Service Period:"));
            // The combo uses the model over SERVICE_PERIODS. getNewUnit stores the period of the
            // selected entry.
            servicePeriod = new JComboBox<ServicePeriod>( servicePeriodModel);
            l.setLabelFor( servicePeriod);
            p.add( l);
            p.add( servicePeriod);
            ++rowCount;

            // If this is the super user, the fields can be edited.
            if ( !CommandCenter.getSolarNetAccount().canCreateOrganizations)
            {
                initializationDate.setEditable( false);
                serviceRenewalDate.setEditable( false);
                servicePeriod.setEditable( false);
            }

            SpringUtilities.makeCompactGrid( p,  rowCount, 2, 6, 6, 6, 6);
        }


      /* ===========================================================
       * Panel for the cancel and save buttons                      *
       * ===========================================================
       */

        p = new JPanel();
        // Glue pushes Cancel and Save to the right-hand end of the row. Both buttons report to
        // this class's actionPerformed.
        p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS));
        c.add( p);

        p.add( Box.createHorizontalGlue());

        JButton b1 = cancelButton = new JButton( TR.get( "Cancel"));
        b1.addActionListener( this);
        p.add( b1);

        p.add(Box.createHorizontalStrut(10));

        b1 = saveButton = new JButton( TR.get( "Save"));
        b1.addActionListener( this);
        p.add( b1);

        // pack sizes the dialog to all the panels built above, and the dialog is then centred over
        // the parent.
        dialog.pack();
        dialog.setLocationRelativeTo( parent);
    }

    /**
     * Only the coordinate labels and fields are switched. The checkbox stays usable so the user
     * can turn the override back on.
     */
    private void setLocationOverrideEnabled( boolean enabled)
    {
        latitudeLabel.setEnabled( enabled);
        latitude.setEnabled( enabled);
        longitudeLabel.setEnabled( enabled);
        longitude.setEnabled( enabled);
    }

    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        // The item passed in is one of the three card-name strings, so it can be used directly as
        // the CardLayout key. Deselection events also call show, but the selection event follows,
        // which leaves the chosen card visible.
        CardLayout cl = (CardLayout)cards.getLayout();
        cl.show(cards, (String)evt.getItem());
    }


    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // This handles the Save and Cancel buttons and organization changes. The three source
        // checks are independent, so only the branch whose component fired does anything.
        Object source = ev.getSource();
        if(source == saveButton)
        {
            id = idInput.getText();
            // The ID is rejected if any known asset already uses it, unless it is the edited
            // unit's own unchanged ID. Keeping "A1" while editing A1 passes; renaming it to an
            // existing "B2" is refused and the dialog stays open.
            if (CommandCenter.getAssets().values().stream().anyMatch(u -> id.equals(u.unitData.id)) && (unitToEdit == null || !id.equals(unitToEdit.id)))
            {
                JOptionPane.showMessageDialog(dialog,
                                              TR.get("A unit with this ID already exists."),
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The address is trimmed, so surrounding spaces never reach the stored connection
            // address.
            if ( connAddrInput != null)
                connAddr = connAddrInput.getText().trim();
            if(descriptionInput != null) {
                description = descriptionInput.getText();
            }
            if ( passwordInput != null) {
                password = passwordInput.getText();
            }
            if ( foreignSensorUsernameInput != null) {
                foreignSensorUsername = foreignSensorUsernameInput.getText();
            }
            if ( foreignSensorClientIdInput != null) {
                foreignSensorClientId = foreignSensorClientIdInput.getText();
            }
            if ( foreignSensorClientSecretInput != null) {
                foreignSensorClientSecret = foreignSensorClientSecretInput.getText();
            }
            if ( foreignSensorIdInput != null) {
                foreignSensorId = foreignSensorIdInput.getText();
            }
            // The key is re-read from the current API selection whenever one has been set.
            if ( foreignSensorApi != null) {
                foreignSensorApi = ForeignSensorApiTypes.getApiKeyFromDescription( foreignSensorApiInput.getSelectedItem().toString());
            }

            if(autoOpenInput != null) {
                autoOpen = autoOpenInput.isSelected();
            }
            if ( fontSetInput != null) {
                fontSet = fontSetInput.getSelectedItem().toString();
            }
            if ( activeCheckbox != null) {
                active = activeCheckbox.isSelected();
            }
            // The stored organization is the selected entry's id, not its displayed text.
            if ( orgInput != null) {
                organizationID = ((MsgOrganizationList.Organization)orgInput.getSelectedItem()).id;
            }

            // If the protocolInput is set to NTCIP, then use the ntcipTransportInput combobox to set the transport type
            if(protocolInput != null && protocolInput.getSelectedIndex() == 1) {
                // Each known transport label sets connType to "ntcip" together with its lowercase
                // transport value.
                String t = ntcipTransportInput.getSelectedItem().toString();
                if(UDP.equals(t)) {
                    ntcipTransportType = "udp";
                    connType = "ntcip";
                } else if (TCP.equals(t)) {
                    ntcipTransportType = "tcp";
                    connType = "ntcip";
                } else if (PMPP.equals(t)) {
                    ntcipTransportType = "pmpp";
                    connType = "ntcip";
                } else {
                    ntcipTransportType = "";
                    connType = CONNECTION_TYPE_MODEM;
                }

                // The port is appended only when its trimmed text is longer than one character.
                // For example, host "somehost" with port "161" becomes "somehost:161", while a
                // one-character port leaves just the host.
                if (ntcipConnPortInput != null && ntcipConnPortInput.getText().trim().length() > 1 && connAddrInput!=null ) {
                    connAddr = connAddrInput.getText().trim() + ":" + ntcipConnPortInput.getText().trim();
                }

                // Only the mock_ntcip choice sets a mock type. "(none)" clears it.
                if (mockUnitTypeInput != null && mockUnitTypeInput.getSelectedItem().toString().equals(MOCK_NTCIP_UNIT)) {
                    mockUnitType = MOCK_NTCIP_UNIT;
                }
                else {
                    mockUnitType = "";
                }
            }
            else if(protocolInput != null && protocolInput.getSelectedIndex() == 2)
            {
                // The simulated-unit card stores the synthetic connection type with mock type
                // "mock", so getNewUnit also saves the chosen board type.
                mockUnitType = "mock";
                connType = CONNECTION_TYPE_SYNTHETIC;
            }
            else
            {
                // Unit is not and ntcip unit, if we have the connTypeInput dialogbox set the connection type
                if(connTypeInput != null) {
                    // Display names are mapped back to stored values. Connectionless and Secure
                    // both become "secure", and any unmatched text becomes modem.
                    String t = connTypeInput.getSelectedItem().toString();
                    if ( connectionlessName.equals( t)) {
                        connType = CONNECTION_TYPE_SECURE;
                    }
                    else if ( tcpmuxName.equals( t)) {
                        connType = CONNECTION_TYPE_TCP_MUX;
                    }
                    else if ( inetName.equals( t)) {
                        connType = CONNECTION_TYPE_INET;
                    }
                    else if ( secureName.equals( t)) {
                        connType = CONNECTION_TYPE_SECURE;
                    }
                    else if ( secureModemName.equals( t)) {
                        connType = CONNECTION_TYPE_SECURE_MODEM;
                    }
                    else if (syntheticName.equals( t)) {
                        connType = CONNECTION_TYPE_SYNTHETIC;
                    }
                    else {
                        connType = CONNECTION_TYPE_MODEM;
                    }
                }
                // Not an ntcip unit, make sure old state is set to default of Solartech Unit
                mockUnitType = "";
                ntcipTransportType = "";
            }

            // The coordinates are parsed here only to validate them. If this fails, the dialog
            // stays open, so getNewUnit's later parseDouble calls get numbers that have already
            // passed.
            if ( fixedMount.isSelected())
            {
                try {
                    Double.parseDouble( latitude.getText());
                    Double.parseDouble( longitude.getText());
                }
                catch ( NumberFormatException ex) {
                    JOptionPane.showMessageDialog(dialog,
                                                  TR.get( "Latitude and Longitude must be entered in decimal degrees"),
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // canceled is cleared before dispose, so the blocked setVisible call in getNewUnit
            // returns with a result to build.
            canceled = false;
            dialog.dispose();
        }
        if(source == cancelButton)
        {
            // Cancel disposes with canceled set, and getNewUnit then returns null.
            canceled = true;
            dialog.dispose();
        }
        if ( source == orgInput)
        {
            // The prompt is offered only when the selection's text differs from the last one
            // recorded. Answering yes returns YES_OPTION, which has the same value, 0, as
            // OK_OPTION, and the renewal date is then set to today.
            if ( ( currentlySelectedOrganization == null) || ( !currentlySelectedOrganization.equals( orgInput.getSelectedItem().toString())))
            {
                currentlySelectedOrganization = orgInput.getSelectedItem().toString();
                if ( serviceRenewalDate != null && JOptionPane.showConfirmDialog( dialog, "Do you want to reset the unit's service renewal date to today?") == JOptionPane.OK_OPTION)
                {
                    long now = System.currentTimeMillis();
                    serviceRenewalDate.setText( String.format("%tB %te, %tY", now, now, now));
                }
            }

        }
    }

    /**
     *  Returns a new unit based on the data the user entered into the dialog,
     *  or null if the user canceled the dialog.
     */
    public UnitData getNewUnit()
    {
        // This is reset before showing, so only a successful Save can clear it.
        canceled = true;
        dialog.setVisible( true);

        if ( canceled)
            return null;

        if(unitToEdit != null)
        {
            // Index 1 is the NTCIP card. The mock card is not counted here.
            boolean ntcip = protocolInput != null && protocolInput.getSelectedIndex() == 1;

            UnitData d = new UnitData(unitToEdit);
            d.id = id;

            // Connection settings are written back unless the unit is on SolarNet and the account
            // is not a super user.
            if ( !CONNECTION_TYPE_SOLARNET.equals( unitToEdit.connectionType) || CommandCenter.getSolarNetAccount().isSuperUser)
            {
                Log.info(LOG_ID, "!!!!!!!!!!! respecting the connection type (" + connType + ")");
                // The connection type is written only when a connection-type combo exists or the
                // NTCIP card is chosen. The connectionless flag is taken from the combo's selected
                // name.
                if (connTypeInput != null || ntcip)
                {
                    d.connectionType = connType;
                    if ( connTypeInput != null)
                        d.useConnectionlessProtocol = connectionlessName.equals( connTypeInput.getSelectedItem());
                }
                if ( connAddrInput != null)
                {
                    d.connectionAddress = connAddr;
                }
            }
            // Each optional value is written only when its widget exists or its field is non-null.
            // Otherwise the value set by the UnitData constructor remains.
            if ( passwordInput != null) {
                d.password = password;
            }
            if ( foreignSensorUsername != null) {
                d.foreignSensorUsername = foreignSensorUsername;
            }
            if ( foreignSensorClientId != null) {
                d.foreignSensorClientId = foreignSensorClientId;
            }
            if ( foreignSensorClientSecret != null) {
                d.foreignSensorClientSecret = foreignSensorClientSecret;
            }
            if ( foreignSensorId != null) {
                d.foreignSensorId = foreignSensorId;
            }
            if ( foreignSensorApi != null) {
                d.foreignSensorApi = foreignSensorApi;
            }
            // The description is always written, because its text field is always present.
            d.description = description;
            if ( autoOpenInput != null) {
                d.autoOpen = autoOpen;
            }
            if ( fontSetInput != null) {
                d.fontset = fontSet;
            }
            if ( organizationID != null) {
                d.solarnetOrganization = organizationID;
            }
            if ( activeCheckbox != null) {
                d.active = active;
            }

            // hostID is written even when null, so clearing the host in the chooser removes it
            // from the unit.
            d.hostID = hostID;

            // When the location is not fixed, -50000.0 is stored, which the edit constructor reads
            // as no override because it is below -500.0.
            d.fixedLocation = fixedMount.isSelected();
            if ( fixedMount.isSelected())
            {
                d.latitudeOverride = Double.parseDouble( latitude.getText());
                d.longitudeOverride = Double.parseDouble( longitude.getText());
            }
            else
            {
                d.latitudeOverride = -50000.0;
                d.longitudeOverride = -50000.0;
            }

            if ( dopplerRadarOverride != null) {
                d.dopplerRadarOverride = dopplerRadarOverride.isSelected();
            }

            if ( solarcommIDInput != null) {
                d.solarcommID = solarcommIDInput.getText();
            }
            if ( factorySerialNumberInput != null) {
                d.factorySerialNumber = factorySerialNumberInput.getText();
            }

            // Both values are always written. For the SolarTech card they are empty, as
            // actionPerformed set them.
            d.ntcipTransportType = ntcipTransportType;
            d.mockUnitType = mockUnitType;

            if(mockUnitType != null && !"".equals(mockUnitType)) {
                d.mbType = messageBoardType;
            }

            // A date that fails to parse is logged and alerted. The unit is still returned, with
            // that field as the UnitData constructor left it.
            if ( CommandCenter.getSolarNetAccount().canCreateOrganizations)
            {
                DateFormat df = DateFormat.getDateInstance();
                try {
                    d.initializationDate = df.parse( initializationDate.getText()).getTime();
                }
                catch ( ParseException ex) {
                    Log.warn( LOG_ID, ex);
                    CommandCenter.alert( TR.get( "Unable to parse Unit Initialization date."));
                }
                try {
                    d.serviceRenewalDate = df.parse( serviceRenewalDate.getText()).getTime();
                }
                catch ( ParseException ex) {
                    Log.warn( LOG_ID, ex);
                    CommandCenter.alert( TR.get( "Unable to parse Service Renewal date."));
                }
                // The period of the selected entry is stored in milliseconds, taken from
                // SERVICE_PERIODS.
                d.servicePeriod = servicePeriod.getItemAt( servicePeriod.getSelectedIndex()).period;
            }

            return d;
        }


        // This is the new unit connection scenario
        HashMap<String,String> h = new HashMap<String,String>();
        // A new unit is built from a key/value map, with every value as a string. The description
        // goes under "location", and booleans are converted with Boolean.toString.
        h.put("id",id);
        h.put("connection_type",connType);
        h.put("connection_address",connAddr);
        h.put("password",password);
        h.put("foreignSensorUsername",foreignSensorUsername);
        h.put("foreignSensorClientId",foreignSensorClientId);
        h.put("foreignSensorClientSecret",foreignSensorClientSecret);
        h.put("foreignSensorId",foreignSensorId);
        h.put("foreignSensorApi",foreignSensorApi);
        h.put("location",description);
        h.put("auto_open",Boolean.toString(autoOpen));
        h.put("fontset", fontSet);
        // A new unit is always saved as active with fontSetId "1", whatever the dialog showed.
        h.put("active",Boolean.toString( true));
        h.put("fontSetId","1");
        UnitData m = new UnitData(h);

        // The settings that have no map key are assigned directly on the new unit after
        // construction.
        m.hostID = hostID;

        if ( organizationID != null) {
            m.solarnetOrganization = organizationID;
        }

        m.fixedLocation = fixedMount.isSelected();
        if ( fixedMount.isSelected())
        {
            m.latitudeOverride = Double.parseDouble( latitude.getText());
            m.longitudeOverride = Double.parseDouble( longitude.getText());
        }
        else
        {
            m.latitudeOverride = -50000.0;
            m.longitudeOverride = -50000.0;
        }

        if ( solarcommIDInput != null) {
            m.solarcommID = solarcommIDInput.getText();
        }
        if ( factorySerialNumberInput != null) {
            m.factorySerialNumber = factorySerialNumberInput.getText();
        }

        // If the user selected the solartechCard the ntcipTransportType is empty.
        m.ntcipTransportType = ntcipTransportType;
        m.mockUnitType = mockUnitType;

        if(mockUnitType != null && !"".equals(mockUnitType)) {
            m.mbType = messageBoardType;
        }

        // These four descriptive fields start as empty strings.
        m.manufacturer = "";
        m.model = "";
        m.version = "";
        m.signType = "";

        if ( dopplerRadarOverride != null) {
            m.dopplerRadarOverride = dopplerRadarOverride.isSelected();
        }

        return m;
    }

    /**
     * ServicePeriod pairs a display name with a length in milliseconds.
     */
    private static final class ServicePeriod
    {
        public long period;
        public String name;
        ServicePeriod( String n, long p)
        {
            period = p;
            name = n;
        }

        @Override
        public String toString()
        {
            // The combo displays the period name, because toString returns it.
            return name;
        }
    }
}
