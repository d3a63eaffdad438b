package com.lordetra.android.presentain.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetra.android.presentain.adapters.EasyListAdapter;
import com.lordetra.android.presentain.objects.QuestionFae;
import com.lordetra.android.presentain.objects.QuestionObject;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionsWidget extends RelativeLayout {

	private Button closeButton;
	private EasyListAdapter adapter;

	private List<QuestionItem> allQuestions;

	private LinearLayout qLL;
	private ListView qList;
	private TextView qText;
	private Button qButton;

	private View.OnClickListener delAllListener;
	private View.OnClickListener answeredListener;

	private int currentQ;
	private int notReadCount;
	private QuestionItem currentQuestion;
	private boolean isShownQuestion = false;
	private int mCurrentUnfoldedItemIndex = -1;

	private Animation enterAnimation;
	private Animation exitAnimation;

	private Activity activity;
	private IQuestionUsage questionListener;
	private Context context;

	public static interface IQuestionUsage {
		void onNew(int count, QuestionFae qf);

		void onReadAll();

		void onAnswer(QuestionFae qf);

		void onAnswered(QuestionFae qf);

		void onCancel();

		void onQuestionsLoaded(int unreadCount);
	}

	public QuestionsWidget(Context context) {
		super(context);
		initViews(context);
	}

	public QuestionsWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public QuestionsWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
		enterAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.dialog_enter);
		exitAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.dialog_exit);
		exitAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
			}
		});
	}

	public void setQuestionListener(IQuestionUsage listener) {
		this.questionListener = listener;
	}

	/**
	 * Toggle question text view (unfold or fold)
	 * 
	 * @param itemView
	 *            list item view containing the question text
	 * @return true if question text was unfolded
	 */
	private boolean toggleQuestionTextFold(View itemView) {
		boolean unfolded = false;
		View titleView = itemView.findViewById(R.id.qi_text);
		if (titleView != null) {
			ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
			if (layoutParams.height == LayoutParams.WRAP_CONTENT) {
				layoutParams.height = LayoutParams.MATCH_PARENT;
			} else {
				layoutParams.height = LayoutParams.WRAP_CONTENT;
				unfolded = true;
			}
			titleView.requestLayout();
		}
		return unfolded;
	}

	private void foldQuestionTextView(View itemView) {
		View titleView = itemView.findViewById(R.id.qi_text);
		if (titleView != null) {
			titleView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			titleView.requestLayout();
		}
	}

	private View getListItemViewAtIndex(ListView listView, int index) {
		int firstVisPos = listView.getFirstVisiblePosition()
				- listView.getHeaderViewsCount();
		int wantedChild = index - firstVisPos;
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			return null;
		}
		return listView.getChildAt(wantedChild);
	}

	public void initViews(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.questions, this, true);
		mCurrentUnfoldedItemIndex = -1;
		allQuestions = new ArrayList<QuestionsWidget.QuestionItem>();

		qLL = (LinearLayout) findViewById(R.id.ll_questions_title);
		
		
		qList = (ListView) findViewById(R.id.questions_list);
		if (qList != null) {
			qList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView,
						View itemView, int position, long id) {
					ListView lv = ((ListView) adapterView);
					int index = position - lv.getHeaderViewsCount();
					if (index >= 0) {
						// Click in list item, change expanded state for this
						// item
						boolean unfolded = toggleQuestionTextFold(itemView);
						if (unfolded) {
							// If there was another unfolded item, fold it, so
							// only one item is unfolded at one time
							if (mCurrentUnfoldedItemIndex >= 0
									&& mCurrentUnfoldedItemIndex != index) {
								View oldItemView = getListItemViewAtIndex(lv,
										mCurrentUnfoldedItemIndex);
								if (oldItemView != null) {
									foldQuestionTextView(oldItemView);
								}
							}
							mCurrentUnfoldedItemIndex = index;
						} else {
							mCurrentUnfoldedItemIndex = -1;
						}
					}
				}
			});
		}
		qText = (TextView) findViewById(R.id.question_text);
		qButton = (Button) findViewById(R.id.question_action);

		closeButton = (Button) findViewById(R.id.question_close);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentQuestion != null) {
					currentQuestion.setAnswered(true);
					currentQuestion.setSelected(false);
					isShownQuestion = false;
					questionListener.onAnswered(currentQuestion.qf);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					currentQuestion = null;
				}
				activity.onBackPressed();
			}
		});

		delAllListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (allQuestions != null && allQuestions.size() > 0) {
					allQuestions.clear();
					notReadCount = 0;
					questionListener.onNew(notReadCount, null);
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				questionListener.onReadAll();
			}
		};
		answeredListener = new View.OnClickListener() {
			public void onClick(View v) {
				allQuestions.get(currentQ).setAnswered(true);
				notReadCount--;
				questionListener.onNew(notReadCount, null);
				questionListener.onAnswered(allQuestions.get(currentQ).qf);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				showQuestionsList();
			}
		};

		qList.setAdapter(getAdapter());
		showQuestionsList();
	}

	public void show() {
		setVisibility(View.VISIBLE);
		startAnimation(enterAnimation);
		mCurrentUnfoldedItemIndex = -1;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void hide() {
		startAnimation(exitAnimation);
	}

	private void showQuestionsList() {
		qButton.setText(context.getString(R.string.q_del_all));
		qButton.setOnClickListener(delAllListener);

		closeButton.setVisibility(View.VISIBLE);
		qLL.setVisibility(View.VISIBLE);
		qList.setVisibility(View.VISIBLE);
		qText.setVisibility(View.GONE);
	}

	public void addQuestion(final QuestionFae qf) {
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					allQuestions.add(new QuestionItem(qf));
					notReadCount++;
					if (adapter != null)
						adapter.notifyDataSetChanged();
					if (questionListener != null) {
						questionListener.onNew(notReadCount, qf);
					}
				}
			});

	}

	public void loadQuestions(List<QuestionObject> questions) {
		QuestionItem item;
		QuestionFae qf;
		for (QuestionObject qo : questions) {
			qf = new QuestionFae();
			qf.setId(qo.getQuestionId());
			qf.setText(qo.getText());
			item = new QuestionItem(qf);
			item.setAnswered(qo.isAnswered());
			allQuestions.add(item);
			if (!item.isAnswered()) {
				notReadCount++;
			}
		}
		
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (adapter != null)
						adapter.notifyDataSetChanged();
					if (questionListener != null) {
						questionListener.onQuestionsLoaded(notReadCount);
					}
				}
			});
	}

	public List<QuestionObject> getNotAnsweredQuestions() {
		List<QuestionObject> qs = new ArrayList<QuestionObject>();

		for (QuestionItem q : allQuestions) {
			if (!q.answered) {
				qs.add(new QuestionObject(q.getText(), 0L));
			}
		}

		return qs;
	}

	public List<QuestionObject> getAllQuestions() {
		List<QuestionObject> qs = new ArrayList<QuestionObject>();

		for (QuestionItem q : allQuestions) {
			qs.add(new QuestionObject(q.getText(), 0L));
		}

		return qs;
	}

	public boolean isShownQuestion() {
		return isShownQuestion;
	}

	protected ListAdapter getAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			return adapter;
		}
		adapter = new EasyListAdapter(context) {

			@Override
			public QuestionItem getItem(int position) {
				return allQuestions.get(position);
			}

			@Override
			public int getCount() {
				return allQuestions.size();
			}

			@Override
			protected View inflateItem(final int position, View convertView,
					ViewGroup parent) {
				QuestionHolder holder = new QuestionHolder();
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.question_item,
							parent, false);
					convertView.setClickable(false);
					holder.title = (TextView) convertView
							.findViewById(R.id.qi_text);
					holder.answer = (Button) convertView
							.findViewById(R.id.qi_answer);
					holder.checked = (ImageView) convertView
							.findViewById(R.id.checked);
					holder.itemContent = convertView
							.findViewById(R.id.question_item_content);
					holder.closeButton = (Button) convertView
							.findViewById(R.id.close_button);
					convertView.setTag(holder);
				} else {
					holder = (QuestionHolder) convertView.getTag();
				}

				if (holder.title != null) {
					int titleHeight = position == mCurrentUnfoldedItemIndex ? ViewGroup.LayoutParams.WRAP_CONTENT
							: ViewGroup.LayoutParams.MATCH_PARENT;
					ViewGroup.LayoutParams layoutParams = holder.title
							.getLayoutParams();
					layoutParams.height = titleHeight;
					holder.title.requestLayout();
				}

				int reversedPosition = allQuestions.size()
						- 1 - position;
				final QuestionItem question = getItem(reversedPosition);

				if (question != null) {
					final QuestionHolder finalHolder = holder;
					holder.title.setText(question.getText());
					if (isShownQuestion && question.isSelected()) {
						finalHolder.itemContent.setVisibility(View.GONE);
						finalHolder.closeButton.setVisibility(View.VISIBLE);
					} else {
						finalHolder.itemContent.setVisibility(View.VISIBLE);
						finalHolder.closeButton.setVisibility(View.GONE);
					}
					if (isShownQuestion && !question.isSelected()) {
						int color = ContextCompat.getColor(context,
								R.color.light_gray);
						holder.title.setTextColor(color);

						holder.answer.setBackgroundColor(ContextCompat
								.getColor(context, R.color.navbar));
						holder.answer.setTextColor(color);
					} else {
						int color = ContextCompat.getColor(context, !question
								.isAnswered() ? R.color.black
								: R.color.dark_gray_light);
						holder.title.setTextColor(color);

						holder.answer
								.setBackgroundResource(R.drawable.btn_gray_no_corners);
						holder.answer.setTextColor(ContextCompat.getColor(
								context, R.color.dark_gray));
					}
					holder.checked
							.setVisibility(question.isAnswered() ? View.VISIBLE
									: View.GONE);
					holder.answer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!isShownQuestion()) {
								currentQuestion = question;
								if (!question.isAnswered()) {
									notReadCount--;
								}
								questionListener
										.onNew(notReadCount, null);
								isShownQuestion = true;
								question.setSelected(true);
								questionListener
										.onAnswer(question.getQuestionFae());

								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					});
					holder.closeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							question.setAnswered(true);
							question.setSelected(false);
							isShownQuestion = false;
							finalHolder.title.setTextColor(ContextCompat
									.getColor(context, R.color.dark_gray_light));
							questionListener.onAnswered(question.qf);
							if (adapter != null)
								adapter.notifyDataSetChanged();
							currentQuestion = null;
						}
					});
				}

				return convertView;
			}
		};

		return adapter;
	}

	static class QuestionHolder {
		TextView title;
		Button answer;
		ImageView checked;
		View itemContent;
		Button closeButton;
	}

	private class QuestionItem {
		private QuestionFae qf;
		private boolean answered;
		private boolean selected;

		public QuestionItem(QuestionFae qf) {
			this.qf = qf;
		}

		public String getText() {
			return qf.getText();
		}

		public String getId() {
			return qf.getId();
		}

		public QuestionFae getQuestionFae() {
			return qf;
		}

		public boolean isAnswered() {
			return answered;
		}

		public void setAnswered(boolean v) {
			answered = v;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean v) {
			selected = v;
		}
	}
}
