package com.selbevia.opin.discovery;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *The ControllerAttributes class is a representation of the discovery
 *string returned by the controller.  The string is delimited by the ';'
 *character.  If a section is empty then the corresponding attribute is
 *set to an empty string.  The sections are read in this order:
 *<ul>
 *<li>command (should be "discover")</li>
 *<li>protocol version</li>
 *<li>MAC address</li>
 *<li>device name</li>
 *<li>configuration IP address</li>
 *<li>unused field</li>
 *<li>model name</li>
 *<li>build number</li>
 *<li>build date (mm/dd/yyyy or yyyy-mm-dd)</li>
 *</ul>
 */
public class ControllerAttributes
{
    /**
     * Creates a new instance of ControllerAttributes from a broadcasted
     * discovery string.
     *
     * @param discovery String containing a discovery packet.
     */
    public ControllerAttributes(String discovery)
    {
        // With returnDelims set to true, each ';' comes back as its own token, so an empty field
        // shows up as a ';' where a value was expected, and a value is followed by a ';' that has
        // to be consumed.
        StringTokenizer st = new StringTokenizer(discovery, ";", true);

        System.out.println("OPINDiscovery: ControllerAttribute.parsing: " + discovery);

        //Wrap in a try-catch to ignore exceptions.  Sometimes the discovery
        //packet is not as expected and we don't care.
        try
        {
            //Toss the command (must always be "discover" in response to the discovery command
            String val = st.nextToken();
            // Each field below follows the same pattern: when the token is a value, the next call
            // skips its trailing ';'. The "discover;013;" command therefore gives "discover", ";",
            // "013", ";".
            if (!val.equals(";"))
                st.nextToken();

            //Toss the version of the protocol supported by the controller.
            val = st.nextToken();
            if (!val.equals(";"))
                st.nextToken();

            //MAC address
            val = st.nextToken();
            if (!val.equals(";"))
            {
                setMAC(val);
                st.nextToken();
            }
            else
                setMAC("");

            //Device name
            val = st.nextToken();
            if (!val.equals(";"))
            {
                setName(val);
                st.nextToken();
            }
            else
                setName("");

            //IP Address
            val = st.nextToken();
            if (!val.equals(";"))
            {
                setIPAddress(val);
                st.nextToken();
            }
            else
                setIPAddress("");

            //Toss this token to allow for expansion in the future.
            val = st.nextToken();
            // This field is read and discarded, but it still has to be consumed so the fields
            // after it stay in step.
            if (!val.equals(";"))
                st.nextToken();

            //Model name
            val = st.nextToken();
            if (!val.equals(";"))
            {
                setModel(val);
                st.nextToken();
            }
            else
                setModel("");

            //Build number
            val = st.nextToken();
            if (!val.equals(";"))
            {
                setBuildNumber(val);
                st.nextToken();
            }
            else
                setBuildNumber("");

            //Build date
            val = st.nextToken();
            if (!val.equals(";"))
            {
                //Try the mm/dd/yyyy format first, then yyyy-mm-dd.
                String[] dateElements = val.split("/");
                // Example: "03/15/2012" splits into three parts and gives year 2012, month index 2
                // (March), day 15. The month is 1-based in the text and 0-based in
                // GregorianCalendar. A malformed number throws NumberFormatException, which the
                // catch below handles, leaving buildDate unset.
                if (dateElements.length > 2)
                {
                    //mm/dd/yyyy format
                    GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(dateElements[2]),
                                                                  Integer.parseInt(dateElements[0]) - 1,
                                                                  Integer.parseInt(dateElements[1]));
                    setBuildDate(cal.getTime());
                }
                else
                {
                    // A date that is in neither format leaves buildDate unset (null), unlike an
                    // empty field, which gets the current date.
                    dateElements = val.split("-");
                    if (dateElements.length > 2)
                    {
                        //yyyy-mm-dd format
                        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(dateElements[0]),
                                                                      Integer.parseInt(dateElements[1]) - 1,
                                                                      Integer.parseInt(dateElements[2]));
                        setBuildDate(cal.getTime());
                    }
                }

                st.nextToken();
            }
            else
                setBuildDate(null);
        }
        catch (NoSuchElementException | NumberFormatException ex)
        {
            // A packet that ends early, or whose date is malformed, keeps the fields parsed up to
            // that point, and any later fields stay null.
            System.out.println("OPINDiscovery: ControllerAttribute "+discovery+" ("+ex.toString()+").");
        }
    }

    /**
     * Return the required attribute
     * @param col Index of the attribute to return.  Attributes are in the
     *        following order: name, model, MAC address, IP address, build number, build date
     * @return The discovered attribute at the specified column.
     */
    public Object get(int col)
    {
        // The column order matches ControllerTable's column names, and any other index returns
        // null.
        switch (col)
        {
          case 0:
            return name;
          case 1:
            return model;
          case 2:
            return MAC;
          case 3:
            return IPAddress;
          case 4:
              return buildNumber;
          case 5:
          {
              String dateString = null;
              try
              {
                  // A null buildDate throws NullPointerException here, so this column becomes
                  // null.
                  dateString = DateFormat.getDateInstance().format(buildDate);
              }
              catch (NullPointerException e)
              {
            	  //ignore bogus date
              }
              
              if (dateString == null)
                  System.out.println("OPINDiscovery: Unparsable date (date="+dateString+").");
             
              return dateString;
          }
        }
        
        return null;
    }
    
    /**
     * Return the name returned from the discovered controller.
     * @return Discovered name of the controller.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the name of the controller. If the name is null it is set
     * to an empty string.
     *
     * @param name controller name.
     */
    public void setName(String name)
    {
        if(name == null)
        {
            name = "";
        }

        this.name = name;
    }

    /**
     * Returns the model name of the controller.
     * @return The model name.
     */
    public String getModel()
    {
        return model;
    }

    /**
     * Sets the model name
     *
     * @param model name.
     */
    public void setModel(String model)
    {
        if(model == null)
        {
            model = "";
        }

        this.model = model;
    }

    /**
     * Return MAC address of controller attempting discovery
     * @return MAC address.
     */
    public String getMAC()
    {
        return MAC;
    }

    /**
     * Set the MAC address
     * @param MAC MAC address
     */
    public void setMAC(String MAC)
    {
        if(MAC == null)
        {
            MAC = "";
        }

        this.MAC = MAC;
    }

    /**
     * Return the IP Address of the controller attempting to discovery
     * @return IP Address of controller.
     */
    public String getIPAddress()
    {
        return IPAddress;
    }

    /**
     * Set IP address
     * @param address IP Address.
     */
    public void setIPAddress(String address)
    {
        if(address == null)
        {
            address = "";
        }

        this.IPAddress = address;
    }

    /**
     * Return build number
     * @return Build number.
     */
    public String getBuildNumber()
    {
        return buildNumber;
    }

    /**
     * Set the build number.
     *
     * @param buildNumber build number.
     */
    public void setBuildNumber(String buildNumber)
    {
        if(buildNumber == null)
        {
            buildNumber = "";
        }

        this.buildNumber = buildNumber;
    }

    /**
     * Return build date
     * @return The build date of the controller.
     */
    public Date getBuildDate()
    {
        return buildDate;
    }

    /**
     * Set the buildDate.  A null date is replaced by the current date.
     *
     * @param buildDate of the controller.
     */
    public void setBuildDate(Date buildDate)
    {
        if(buildDate == null)
        {
            // An empty build-date field is therefore reported as the time of parsing, not left
            // blank.
            buildDate = new Date();
        }

        this.buildDate = buildDate;
    }

    /**
     * Controller name
     */
    private String name;
    /**
     * Controller model (board type)
     */
    private String model;
    /**
     * Controller Hardware (MAC) address
     */
    private String MAC;
    /**
     * Controller IP address
     */
    private String IPAddress;
    /**
     * Controller build number
     */
    private String buildNumber;
    /**
     * Controller build date
     */
    private Date buildDate;

}
