package org.galdarix.bean;

import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra field of an activity's application form, filled by Gson as part of EventInfo. The same
 * class also carries the filled-in answers as parallel lists of field ids and values.
 */
public class ActivityApplyExtraField implements Parcelable {

	private Long id;
	private String name;
	private Type type;
	/**
	 * The choices of a RADIO or CHECKBOX field, in ConfigUtil list form.
	 */
	private String options;
	private String defaultValue;
	private List<String> ids;
	private List<String> values;

	public ActivityApplyExtraField() {
	}

	public ActivityApplyExtraField(List<String> ids, List<String> values) {
		this.ids = ids;
		this.values = values;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String getOptions() {
		return options;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public List<String> getIds() {
		return ids;
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the field description only; the answer lists are not passed in intents.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeString(name);
		dest.writeString(type == null ? null : type.name());
		dest.writeString(options);
		dest.writeString(defaultValue);
	}

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	public static final Parcelable.Creator<ActivityApplyExtraField> CREATOR = new Parcelable.Creator<ActivityApplyExtraField>() {
		@Override
		public ActivityApplyExtraField createFromParcel(Parcel source) {
			ActivityApplyExtraField field = new ActivityApplyExtraField();
			field.id = (Long) source.readSerializable();
			field.name = source.readString();
			String str = source.readString();
			field.type = str == null ? null : Type.valueOf(str);
			field.options = source.readString();
			field.defaultValue = source.readString();
			return field;
		}

		@Override
		public ActivityApplyExtraField[] newArray(int size) {
			return new ActivityApplyExtraField[size];
		}
	};

	public static enum Type {
		TEXT, RADIO, DATE, CHECKBOX;
	}
}
