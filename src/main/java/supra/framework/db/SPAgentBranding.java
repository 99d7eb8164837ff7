/*
 * Holds an agent's name, contact details, photo URL and office location as nullable strings, read
 * from and written to a JSON object under the AgentBrandingKey constants. The format methods build
 * display lines from whichever parts are non-empty. Some getters pass nulls through and others
 * turn them into empty strings. Parceling goes through the same JSON form, so fillFromJson and
 * toJsonObject decide what survives both serialization paths.
 */
package supra.framework.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;

import static uu.toolbox.core.UUJson.safeGetString;
import static uu.toolbox.core.UUJson.safePut;
import static uu.toolbox.core.UUString.componentsJoinedByString;
import static uu.toolbox.core.UUString.isNotEmpty;

/**
 * Branding info of an agent and their office.
 */
public class SPAgentBranding implements UUJsonConvertible, Parcelable
{
  /**
   * Each constant is shared by fillFromJson and toJsonObject, so a field is read back under
   * exactly the key it was written with.
   */
  private enum AgentBrandingKey
  {
    HeadshotPhotoURL,
    AgentFirstName,
    AgentLastName,
    OfficeName,
    BoardMLSName,
    OfficeCity,
    OfficeState,
    AgentPhoneNumber,
    AgentEmailAddress
  }
  private String photoUrl;
  private String firstName;
  private String lastName;
  private String phone;
  private String officeName;
  /**
   * There is no setter for this field; it is set only through fillFromJson.
   */
  private String boardMlsName;
  private String city;
  private String state;
  private String email;


  @Override
  public void fillFromJson(@NonNull JSONObject jsonObject)
  {
    // Every field is overwritten, so a key missing from the object replaces any earlier value with
    // whatever safeGetString returns for it.
    firstName = safeGetString(jsonObject, AgentBrandingKey.AgentFirstName);
    lastName = safeGetString(jsonObject, AgentBrandingKey.AgentLastName);
    phone = safeGetString(jsonObject, AgentBrandingKey.AgentPhoneNumber);
    city = safeGetString(jsonObject, AgentBrandingKey.OfficeCity);
    state = safeGetString(jsonObject, AgentBrandingKey.OfficeState);
    email = safeGetString(jsonObject, AgentBrandingKey.AgentEmailAddress);
    photoUrl = safeGetString(jsonObject, AgentBrandingKey.HeadshotPhotoURL);
    officeName = safeGetString(jsonObject, AgentBrandingKey.OfficeName);
    boardMlsName = safeGetString(jsonObject, AgentBrandingKey.BoardMLSName);
  }

  /**
   * If either city\state is empty, the other will show alone.  If both are empty an empty string is returned.
   * @return the formatted string
   */
  public String formatCityStateLine()
  {
    String cityState;
    // Example: city "Austin" and state "TX" give "Austin, TX"; an empty or null city with state
    // "TX" gives just "TX", with no stray comma.
    if (isNotEmpty(city) && isNotEmpty(state)) cityState = city + ", " + state;
    else if (isNotEmpty(city)) cityState = city;
    else if (isNotEmpty(state)) cityState = state;
    else cityState = "";
    return cityState;
  }

  /**
   * A concatenation of the office name & city/state.
   *
   * @return the formatted line
   */
  public String formatCompanyCityStateLine()
  {
    String cityState = formatCityStateLine();
    List<Object> items = new ArrayList<>();
    if (isNotEmpty(officeName)) items.add(officeName);
    if (isNotEmpty(cityState)) items.add(cityState);
    // Only non-empty parts are joined, so office "Acme" with "Austin, TX" gives "Acme | Austin,
    // TX", and a missing office gives just "Austin, TX" with no leading separator.
    return componentsJoinedByString(items.toArray(), " | ");
  }

  /**
   * Joins the non-empty parts one per line. The phone field is replaced by its formatted form.
   * @return A multiline string in the format:
   * OfficeName, CityState, Email, Phone
   */
  public String formatInfoFull()
  {
    String cityState = formatCityStateLine();
    List<Object> items = new ArrayList<>();
    if (isNotEmpty(officeName)) items.add(officeName);
    if (isNotEmpty(cityState)) items.add(cityState);
    if (isNotEmpty(email)) items.add(email);
    if (isNotEmpty(phone))
    {
      // Formatting uses US as the default country. The result is stored back in the field, so
      // later getPhone and toJsonObject calls see the formatted number, and every call reformats
      // the already formatted value.
      phone = PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry());
      items.add(phone);
    }

    // Lines come in the order office, city/state, email, phone; absent parts leave no blank line.
    String result = componentsJoinedByString(items.toArray(), "\n");
    return result;
  }

  /**
   * The office, board, city and state getters map null to an empty string, while the name, email,
   * phone and photo getters return the stored value, null included.
   */
  @NonNull
  public String getBoardMLSName()
  {
    return boardMlsName == null ? "" : boardMlsName;
  }

  @NonNull
  public String getCity()
  {
    return city == null ? "" : city;
  }

  @Nullable
  public String getEmail()
  {
    return email;
  }

  @Nullable
  public String getFirstName(){ return firstName; }

  @Nullable
  public String getLastName(){ return lastName; }

  @NonNull
  public String getName()
  {
    ArrayList<Object> list = new ArrayList<>();
    // Null parts are skipped and the result is trimmed: first "Ann" with last null gives "Ann",
    // and first "" with last "Lee" joins to " Lee", which trims to "Lee".
    if (firstName != null) list.add(firstName);
    if (lastName != null) list.add(lastName);
    String name = UUString.componentsJoinedByString(list, " ");
    return name.trim();
  }

  @NonNull
  public String getOfficeName()
  {
    return officeName == null ? "" : officeName;
  }

  @Nullable
  public String getPhone()
  {
    return phone;
  }

  @Nullable
  public String getPhotoUrl()
  {
    return photoUrl;
  }

  @NonNull
  public String getState()
  {
    return state == null ? "" : state;
  }

  public boolean hasContactInfo()
  {
    // True if at least one of email and phone is non-empty; both missing or empty gives false.
    return isNotEmpty(email) || isNotEmpty(phone);
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public void setOfficeName(String officeName) {
    this.officeName = officeName;
  }

  public void setPhone(String phone)
  {
    this.phone = phone;
  }

  public void setPhotoUrl(String photoUrl)
  {
    this.photoUrl = photoUrl;
  }

  public void setState(String state) {
    this.state = state;
  }

  @NonNull
  @Override
  public JSONObject toJsonObject()
  {
    JSONObject object = new JSONObject();
    // Writes the same keys that fillFromJson reads, so a toJsonObject then fillFromJson round trip
    // carries all nine fields.
    safePut(object, AgentBrandingKey.AgentFirstName, firstName);
    safePut(object, AgentBrandingKey.AgentLastName, lastName);
    safePut(object, AgentBrandingKey.AgentPhoneNumber, phone);
    safePut(object, AgentBrandingKey.OfficeCity, city);
    safePut(object, AgentBrandingKey.OfficeState, state);
    safePut(object, AgentBrandingKey.AgentEmailAddress, email);
    safePut(object, AgentBrandingKey.HeadshotPhotoURL, photoUrl);
    safePut(object, AgentBrandingKey.OfficeName, officeName);
    safePut(object, AgentBrandingKey.BoardMLSName, boardMlsName);
    return object;
  }

  @Override
  public String toString()
  {
    try
    {
      return toJsonObject().toString();
    }
    catch (Exception e)
    {
      // Falls back to the default Object representation if building the JSON throws.
      return super.toString();
    }
  }
  // parcelable methods

  public SPAgentBranding()
  {
  }

  private SPAgentBranding(Parcel in)
  {
    // Restores state from the JSON form written by writeToParcel, so the two must stay paired.
    fillJsonFromParcel(in);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    writeJsonToParcel(dest, flags);
  }

  /**
   * Android uses this to recreate instances from a Parcel; it routes to the private Parcel
   * constructor.
   */
  public static final Parcelable.Creator<SPAgentBranding> CREATOR = new Creator<SPAgentBranding>()
  {
    public SPAgentBranding createFromParcel(Parcel in) { return new SPAgentBranding(in);  }
    public SPAgentBranding[] newArray(int size) { return new SPAgentBranding[size]; }
  };
}
