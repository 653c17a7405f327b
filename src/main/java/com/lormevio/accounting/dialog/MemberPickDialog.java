/*
 * Bottom sheet listing members, with a check on the selected one and a trailing row that opens the
 * add-member screen. The dialog and its adapter share the adapter's members list and
 * selectedIndex. setMembers fills the list, while setSelectedMember and row taps move the index
 * and notify OnMemberPickListener. On show, the content is capped at a height taken from
 * resources.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.MemberManageActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberPickDialog extends BottomSheetDialogBase implements View.OnClickListener {

	private int maxHeight;

	private OnMemberPickListener listener;

	private MemberAdapter adapter;

	private View dialogView;

	public MemberPickDialog(Context context, OnMemberPickListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.view_member_pick);

		// Height cap in pixels, applied by limitDialogHeight.
		maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);

		findViewById(R.id.member_manage).setOnClickListener(this);
		findViewById(R.id.member_ok).setOnClickListener(this);

		dialogView = findViewById(R.id.dialog_view);

		RecyclerView list = (RecyclerView) findViewById(R.id.member_list);

		list.setLayoutManager(new LinearLayoutManager(context));

		adapter = new MemberAdapter(context, listener);
		list.setAdapter(adapter);

		// Draws a divider along the top edge of each visible row, inset by the list's horizontal
		// padding.
		list.addItemDecoration(new RecyclerView.ItemDecoration() {

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				int childCount = parent.getChildCount();
				paint.setColor(ContextCompat.getColor(parent.getContext(), R.color.c_divider));
				for (int i = 0; i < childCount; i++) {
					View view = parent.getChildAt(i);
					c.drawLine(parent.getPaddingLeft(), view.getTop(),
							parent.getWidth() - parent.getPaddingRight(), view.getTop(),
							paint);
				}
			}
		});
	}

	@Override
	public void show() {
		super.show();
		limitDialogHeight();
	}

	private void limitDialogHeight() {
		// Posted so the height is read after layout. The cap only shrinks the view; a shorter view
		// keeps its size.
		dialogView.post(new Runnable() {
			@Override
			public void run() {
				if (dialogView.getHeight() > maxHeight) {
					ViewGroup.LayoutParams params = dialogView.getLayoutParams();
					params.height = maxHeight;
					dialogView.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Null is ignored. Otherwise the list is replaced and selectedIndex is kept, so it may point
	 * past the new end until getSelectedMember resets it.
	 */
	public void setMembers(List<Member> members) {
		if (members != null) {
			adapter.members.clear();
			adapter.members.addAll(members);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Read-only view of the adapter's live list, so later setMembers calls show through it.
	 */
	public List<Member> getMembers() {
		return Collections.unmodifiableList(adapter.members);
	}

	public Member getSelectedMember() {
		return adapter.getSelectedMember();
	}

	/**
	 * Members are matched by memberId. A match moves the selection and notifies the listener; no
	 * match leaves the selection as it is and sends no callback; null selects the first row
	 * without a callback.
	 */
	public void setSelectedMember(Member member) {
		if (member != null) {
			int length = adapter.members.size();
			for (int i = 0; i < length; i++) {
				Member tmpMember = adapter.members.get(i);
				if (tmpMember.getMemberId().equals(member.getMemberId())) {
					adapter.selectedIndex = i;
					if (listener != null)
						listener.onMemberPicked(getSelectedMember());
					break;
				}
			}
		} else {
			adapter.selectedIndex = 0;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.member_ok:
				dismiss();
				break;

			// Opens the management screen without dismissing this sheet.
			case R.id.member_manage:
				Analytics.onEvent(getContext().getApplicationContext(), "member_manage", "管理成员");
				getContext().startActivity(new Intent(getContext(), MemberManageActivity.class));
				break;
		}
	}

	public interface OnMemberPickListener {
		void onMemberPicked(Member member);
	}

	static class MemberAdapter extends RecyclerView.Adapter {

		/**
		 * Filled only through setMembers; the dialog reads and writes it directly.
		 */
		List<Member> members = new ArrayList<>();

		/**
		 * Position of the checked member, which may be out of range after the list changes.
		 */
		int selectedIndex = 0;

		private Context context;
		private OnMemberPickListener listener;

		public MemberAdapter(Context context, OnMemberPickListener listener) {
			this.context = context;
			this.listener = listener;
		}

		/**
		 * Returns null for an empty list. An out-of-range index is reset to 0 as a side effect, so
		 * the first member is returned then.
		 */
		public Member getSelectedMember() {
			Member selectedMember = null;
			if (members != null && members.size() != 0) {
				if (selectedIndex < 0 || selectedIndex >= members.size()) selectedIndex = 0;
				selectedMember = members.get(selectedIndex);
			}
			return selectedMember;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is the trailing add row and 1 is a member: with 3 members, positions 0 to 2
			// are members and 3 is the add row.
			return position == members.size() ? 0 : 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createMemberHolder(parent, viewType);
		}

		public MemberViewHolder createMemberHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context)
					.inflate(R.layout.list_member_dialog_item, parent, false);
			final MemberViewHolder holder = new MemberViewHolder(view);

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int adapterPosition = holder.getAdapterPosition();
					// A holder that is no longer bound reports a negative position, and the tap is
					// ignored.
					if (adapterPosition < 0 || adapterPosition > members.size()) return;
					if (adapterPosition == members.size()) {
						Analytics.onEvent(context.getApplicationContext(), "dialog_add_member", "添加新成员");
						context.startActivity(AddMemberActivity.createIntent(context, null));
					} else {
						// Both the old and new rows are rebound so only the new one shows the
						// check. The old index is bounds-checked because the list may have shrunk.
						int oldSelectIndex = selectedIndex;
						selectedIndex = adapterPosition;
						if (listener != null) {
							listener.onMemberPicked(getSelectedMember());
						}
						if (oldSelectIndex >= 0 && oldSelectIndex < getItemCount()) {
							notifyItemChanged(oldSelectIndex);
						}
						notifyItemChanged(adapterPosition);
					}
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindMemberHolder((MemberViewHolder) holder, position);
		}

		public void bindMemberHolder(MemberViewHolder holder, int position) {
			if (getItemViewType(position) == 0) {
				holder.nameView.setText("添加新成员");
				holder.pickedIcon.setVisibility(View.GONE);
				holder.addIcon.setVisibility(View.VISIBLE);
			} else {
				Member member = members.get(position);
				holder.nameView.setText(member.getName());
				holder.addIcon.setVisibility(View.GONE);
				holder.pickedIcon.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			// One more than the member count for the add row, so an empty list still shows it.
			return members.size() + 1;
		}

	}

	static class MemberViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		ImageView pickedIcon;
		JZImageView addIcon;

		public MemberViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.member_name);
			pickedIcon = (ImageView) itemView.findViewById(R.id.member_picked);
			addIcon = (JZImageView) itemView.findViewById(R.id.add_member);
		}
	}
}
