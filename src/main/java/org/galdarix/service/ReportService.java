/*
 * Collects a report reason in a dialog and posts it, with the target and optional evidence, to the
 * web_report resource. showReportDialog checks the text and then calls report, which runs a
 * background POST and shows a toast with the outcome when it finishes. report can also be called
 * directly with a reason that is already known.
 */
package org.galdarix.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.StringUtil;

public class ReportService {

	private static ReportService instance = null;

	public static ReportService getInstance() {
		if (instance == null) {
			instance = new ReportService();
		}
		return instance;
	}

	public void showReportDialog(final Activity context, final Long targetId,
			final Integer targetType, final String evidence,
			final Long evidenceId, final EvidenceType evidenceType,
			final String targetName) {
		final EditText et = new EditText(context);
		// Multi-line text input aligned to the top-left, so a long reason wraps inside the dialog.
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		et.setGravity(Gravity.TOP | Gravity.LEFT);
		et.setSingleLine(false);
		// The title resource gets an empty argument when targetName is null, and otherwise the
		// name prefixed with the literal shown.
		String title = context.getString(R.string.input_report_reason,
				targetName == null ? "" : "对" + targetName);
		new AlertDialog.Builder(context).setTitle(title).setView(et)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String content = et.getText().toString();
						// An empty reason only shows a tip. The standard dialog button closes the
						// dialog anyway, so the user must reopen it to try again.
						if (StringUtil.isEmpty(content)) {
							Toast.makeText(context,
									R.string.tip_report_reason_empty,
									Toast.LENGTH_SHORT).show();
						} else {
							report(context, content, targetId, targetType,
									evidence, evidenceId, evidenceType);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void report(final Activity context, final String content,
			final Long targetId, final Integer targetType,
			final String evidence, final Long evidenceId,
			final EvidenceType evidenceType) {
		new AbstractHttpAsyncTask(context) {
			@Override
			protected int getUrlResource() {
				return R.string.web_report;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", content));
				params.add(new BasicNameValuePair("targetId",
						StringUtil.notNullString(targetId)));
				params.add(new BasicNameValuePair("targetType",
						StringUtil.notNullString(targetType)));
				// targetId and targetType are always sent. evidence is sent only when non-empty,
				// and evidenceId and evidenceType only when non-null, the type as its constant
				// name.
				if (StringUtil.isNotEmpty(evidence)) {
					params.add(new BasicNameValuePair("evidence", evidence));
				}
				if (evidenceId != null) {
					params.add(new BasicNameValuePair("evidenceId", String
							.valueOf(evidenceId)));
				}
				if (evidenceType != null) {
					params.add(new BasicNameValuePair("evidenceType",
							evidenceType.name()));
				}
				return params;
			}

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected void onPostExecute(Integer result) {
				// On failure it prefers the server's own message when errorResponse carries a
				// non-empty one, and falls back to a generic text otherwise.
				if (result == RESULT_SUCCESS) {
					Toast.makeText(context, "举报成功，管理员会尽快核实你的举报",
							Toast.LENGTH_LONG).show();
				} else if (errorResponse != null
						&& !StringUtil.isEmpty(errorResponse.getMessage())) {
					Toast.makeText(context, errorResponse.getMessage(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "举报失败，请稍后重试",
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * The constant names are sent as the evidenceType value, so renaming one changes what the
	 * request carries.
	 */
	public enum EvidenceType {
		RecourseReply, BorrowReply, ActivityReply, NewsReply
	}
}
