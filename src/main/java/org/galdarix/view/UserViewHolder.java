/*
 * Holds the name, sex and certification views of a user block. Subclasses pass in the view ids, so
 * one holder fits layouts with different ids. If an id is missing from the container, findViewById
 * leaves that field null.
 */
package org.galdarix.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 搭建起用户详细信息的容器视图.有了容器后就可以根据需要去填充
 */
public class UserViewHolder extends BaseViewHolder {

	private TextView name;//用户名
	
	private ImageView sex;//性别
	
	private ImageView certified;//是否认证，通过学生证认证
	
	public UserViewHolder(View container, int userName_id, int sex_id,
			int certified_id) {
		super(container);
		name = (TextView) container.findViewById(userName_id);
		sex = (ImageView) container.findViewById(sex_id);
		certified = (ImageView) container.findViewById(certified_id);
	}

	public TextView getName() {
		return name;
	}

	public ImageView getSex() {
		return sex;
	}

	public ImageView getCertified() {
		return certified;
	}
}
