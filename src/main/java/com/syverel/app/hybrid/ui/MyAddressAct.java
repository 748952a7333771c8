/*
 * Lets the user fill in an address form (name, alipay field, province, city and street details)
 * and posts it to the server. onCreate inflates the layout, injects the annotated EditText fields
 * and then builds two linked spinners: picking a province swaps the city spinner to the matching
 * row of citys. The save button gathers the injected fields, the stored user_access_token and both
 * spinner selections into a POST body. The response's status decides whether the screen shows an
 * error or the server's message and then closes. TCAgent is notified on every resume and pause.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.utils.ToolKits;

import net.sf.json.JSONObject;

public class MyAddressAct extends Activity {

	/**
	 * Filled by ViewUtils.inject in onCreate, so it is null until that call has run.
	 */
	@ViewInject(R.id.name)
	EditText nameEditText;
	@ViewInject(R.id.alipay)
	EditText alipayEditText;
	@ViewInject(R.id.address)
	EditText addressInfoEditText;

	/**
	 * Looked up with findViewById in setSpinner rather than injected, so it stays null until
	 * onCreate reaches setSpinner.
	 */
	private Spinner provinceSpinner = null;// 对应第一个Spinner组件
	private Spinner citySpinner = null;// 对应第二个Spinner组件
	ArrayAdapter<String> provinceAdapter = null;// 对应第一个下拉列表框的Adapter
	ArrayAdapter<String> cityAdapter = null;// 对应第二个下拉列表框的Adapter

	/**
	 * Static, so one value is shared by every instance of this activity. It holds the index last
	 * picked in the province spinner and starts at 0, the first province.
	 */
	static int provincePosition = 0;
	// 定义需要用到的Spinner中的内容，可以添加很多市
	private String provinces[] = { "北京", "上海", "重庆", "安徽", "福建", "甘肃", "广东",
			"广西", "贵州", "海南", "河北", "黑龙江", "河南", "香港", "湖北", "湖南", "江苏",
			"江西", "吉林", "辽宁", "澳门", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "四川",
			"台湾", "天津", "新疆", "西藏", "云南", "浙江", "海外" };
	/**
	 * Row i holds the cities offered for provinces[i], because the listener indexes this array
	 * with the province spinner position. Both arrays must keep the same length and order, 35
	 * entries each here.
	 */
	private String citys[][] = {
			{ "东城", "西城", "崇文", "宣武", "朝阳", "丰台", "石景山", "海淀", "门头沟", "房山",
					"通州", "顺义", "昌平", "大兴", "平谷", "怀柔", "密云", "延庆" },
			{ "崇明", "黄浦", "卢湾", "徐汇", "长宁", "静安", "普陀", "闸北", "虹口", "杨浦", "闵行",
					"宝山", "嘉定", "浦东", "金山", "松江", "青浦", "南汇", "奉贤" },
			{ "万州", "涪陵", "渝中", "大渡口", "江北", "沙坪坝", "九龙坡", "南岸", "北碚", "万盛",
					"双挢", "渝北", "巴南", "黔江", "长寿", "綦江", "潼南", "铜梁", "大足", "荣昌", "壁山",
					"梁平", "城口", "丰都", "垫江", "武隆", "忠县", "开县", "云阳", "奉节", "巫山", "巫溪",
					"石柱", "秀山", "酉阳", "彭水", "江津", "合川", "永川", "南川" },
			{ "合肥", "安庆", "蚌埠", "亳州", "巢湖", "滁州", "阜阳", "贵池", "淮北", "淮化", "淮南",
					"黄山", "九华山", "六安", "马鞍山", "宿州", "铜陵", "屯溪", "芜湖", "宣城" },
			{ "福州", "福安", "龙岩", "南平", "宁德", "莆田", "泉州", "三明", "邵武", "石狮", "永安",
					"武夷山", "厦门", "漳州" },
			{ "兰州", "白银", "定西", "敦煌", "甘南", "金昌", "酒泉", "临夏", "平凉", "天水", "武都",
					"武威", "西峰", "张掖" },
			{ "广州", "潮阳", "潮州", "澄海", "东莞", "佛山", "河源", "惠州", "江门", "揭阳", "开平",
					"茂名", "梅州", "清远", "汕头", "汕尾", "韶关", "深圳", "顺德", "阳江", "英德", "云浮",
					"增城", "湛江", "肇庆", "中山", "珠海" },
			{ "南宁", "百色", "北海", "桂林", "防城港", "河池", "贺州", "柳州", "钦州", "梧州", "玉林" },
			{ "贵阳", "安顺", "毕节", "都匀", "凯里", "六盘水", "铜仁", "兴义", "玉屏", "遵义" },
			{ "海口", "儋县", "陵水", "琼海", "三亚", "通什", "万宁" },
			{ "石家庄", "保定", "北戴河", "沧州", "承德", "丰润", "邯郸", "衡水", "廊坊", "南戴河",
					"秦皇岛", "唐山", "新城", "邢台", "张家口" },
			{ "哈尔滨", "北安", "大庆", "大兴安岭", "鹤岗", "黑河", "佳木斯", "鸡西", "牡丹江", "齐齐哈尔",
					"七台河", "双鸭山", "绥化", "伊春" },
			{ "郑州", "安阳", "鹤壁", "潢川", "焦作", "济源", "开封", "漯河", "洛阳", "南阳", "平顶山",
					"濮阳", "三门峡", "商丘", "新乡", "信阳", "许昌", "周口", "驻马店" },
			{ "香港", "九龙", "新界" },
			{ "武汉", "恩施", "鄂州", "黄冈", "黄石", "荆门", "荆州", "潜江", "十堰", "随州", "武穴",
					"仙桃", "咸宁", "襄阳", "襄樊", "孝感", "宜昌" },
			{ "长沙", "常德", "郴州", "衡阳", "怀化", "吉首", "娄底", "邵阳", "湘潭", "益阳", "岳阳",
					"永州", "张家界", "株洲" },
			{ "南京", "常熟", "常州", "海门", "淮安", "江都", "江阴", "昆山", "连云港", "南通", "启东",
					"沭阳", "宿迁", "苏州", "太仓", "泰州", "同里", "无锡", "徐州", "盐城", "扬州", "宜兴",
					"仪征", "张家港", "镇江", "周庄" },
			{ "南昌", "抚州", "赣州", "吉安", "景德镇", "井冈山", "九江", "庐山", "萍乡", "上饶", "新余",
					"宜春", "鹰潭" },
			{ "长春", "白城", "白山", "珲春", "辽源", "梅河", "吉林", "四平", "松原", "通化", "延吉" },
			{ "沈阳", "鞍山", "本溪", "朝阳", "大连", "丹东", "抚顺", "阜新", "葫芦岛", "锦州", "辽阳",
					"盘锦", "铁岭", "营口" }, { "澳门" },
			{ "呼和浩特", "阿拉善盟", "包头", "赤峰", "东胜", "海拉尔", "集宁", "临河", "通辽", "乌海",
					"乌兰浩特", "锡林浩特" }, { "银川", "固源", "石嘴山", "吴忠" },
			{ "西宁", "德令哈", "格尔木", "共和", "海东", "海晏", "玛沁", "同仁", "玉树" },
			{ "济南", "滨州", "兖州", "德州", "东营", "菏泽", "济宁", "莱芜", "聊城", "临沂", "蓬莱",
					"青岛", "曲阜", "日照", "泰安", "潍坊", "威海", "烟台", "枣庄", "淄博" },
			{ "太原", "长治", "大同", "候马", "晋城", "晋中", "离石", "临汾", "宁武", "朔州", "忻州",
					"阳泉", "榆次", "运城" },
			{ "西安", "安康", "宝鸡", "汉中", "渭南", "商州", "绥德", "铜川", "咸阳", "延安", "榆林" },
			{ "成都", "巴中", "达川", "德阳", "都江堰", "峨眉山", "涪陵", "广安", "广元", "九寨沟", "康定",
					"乐山", "泸州", "马尔康", "绵阳", "眉山", "南充", "内江", "攀枝花", "遂宁", "汶川",
					"西昌", "雅安", "宜宾", "自贡", "资阳" },
			{ "台北", "基隆", "台南", "台中", "高雄", "屏东", "南投", "云林", "新竹", "彰化", "苗栗",
					"嘉义", "花莲", "桃园", "宜兰", "台东", "金门", "马祖", "澎湖" },
			{ "天津", "和平", "东丽", "河东", "西青", "河西", "津南", "南开", "北辰", "河北", "武清",
					"红挢", "塘沽", "汉沽", "大港", "宁河", "静海", "宝坻", "蓟县" },
			{ "乌鲁木齐", "阿克苏", "阿勒泰", "阿图什", "博乐", "昌吉", "东山", "哈密", "和田", "喀什",
					"克拉玛依", "库车", "库尔勒", "奎屯", "石河子", "塔城", "吐鲁番", "伊宁" },
			{ "拉萨", "阿里", "昌都", "林芝", "那曲", "日喀则", "山南" },
			{ "昆明", "大理", "保山", "楚雄", "大理", "东川", "个旧", "景洪", "开远", "临沧", "丽江",
					"六库", "潞西", "曲靖", "思茅", "文山", "西双版纳", "玉溪", "中甸", "昭通" },
			{ "杭州", "安吉", "慈溪", "定海", "奉化", "海盐", "黄岩", "湖州", "嘉兴", "金华", "临安",
					"临海", "丽水", "宁波", "瓯海", "平湖", "千岛湖", "衢州", "江山", "瑞安", "绍兴", "嵊州",
					"台州", "温岭", "温州", "余姚", "舟山" },
			{ "亚洲", "欧洲", "北美", "南美", "非洲", "大洋洲" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		// Runs after setContentView so the @ViewInject fields and the @OnClick handler bind to
		// views of the inflated layout. setSpinner also needs the layout, since it calls
		// findViewById.
		ViewUtils.inject(this);
		setSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the analytics session that the matching TCAgent.onPause call in onPause closes.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@OnClick({ R.id.back, R.id.save_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save_btn:
			// Each field is sent exactly as typed, so an empty input goes out as an empty string.
			RequestParams params = new RequestParams();
			// The token is read from ToolKits storage under the same key name it is posted with.
			params.addBodyParameter("user_access_token",
					ToolKits.fetchString(this, "user_access_token"));
			params.addBodyParameter("consignee_name", nameEditText.getText()
					.toString());
			params.addBodyParameter("alipay", alipayEditText.getText()
					.toString());
			// getSelectedItem returns the displayed string, so province and city are sent as
			// names, not indices.
			params.addBodyParameter("province", provinceSpinner
					.getSelectedItem().toString());
			params.addBodyParameter("city", citySpinner.getSelectedItem()
					.toString());
			params.addBodyParameter("address_info",
					addressInfoEditText.getText().toString());
			HttpUtils http = new HttpUtils();
			// The request is asynchronous. onClick returns at once, and the result only arrives
			// later in one of the two callbacks below.
			http.send(HttpRequest.HttpMethod.POST,
					"https://www.app.example/index.php/mvip/user_address/?", params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							// Shows the HTTP library's error message unchanged and leaves the form
							// open.
							Toast.makeText(MyAddressAct.this, msg,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JSONObject jsonObject = JSONObject.fromObject(
									responseInfo.result);
							// A status of "0" counts as failure: it shows a fixed toast and keeps
							// the screen open for another try. Any other status shows the server's
							// msg text and closes the activity.
							if (jsonObject.get("status").toString()
									.equals("0")) {
								Toast.makeText(MyAddressAct.this, "保存失败",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(MyAddressAct.this,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					});

			break;
		}
	}

	private void setSpinner() {
		// 获取Spinner布局中的组件的ID
		provinceSpinner = (Spinner) findViewById(R.id.spin_province);
		citySpinner = (Spinner) findViewById(R.id.spin_city);

		// 第一个下拉列表框的ArrayAdapter,加载所有省份到列表中
		provinceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, provinces);
		provinceSpinner.setAdapter(provinceAdapter);
		// Starts on the first province, whose city row is citys[0], which matches the initial city
		// adapter set up below.
		provinceSpinner.setSelection(0, true);

		// 第二个下拉列表框的ArrayAdapter
		cityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, citys[0]);
		// The city spinner begins with the first province's cities, so both spinners agree before
		// the user touches either.
		citySpinner.setAdapter(cityAdapter);
		citySpinner.setSelection(0, true);

		// 省份Spinner注册监听事件
		provinceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			// Builds a fresh adapter over citys[position]. For example, position 2 (the third
			// province) loads the 40 names in row 2, and the city spinner then lists only that
			// province's cities.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 当点击第一个Spinner中的选项是，第二个Spinner中自动添加对应的内容。
				cityAdapter = new ArrayAdapter<String>(MyAddressAct.this,
						android.R.layout.simple_spinner_item, citys[position]);
				citySpinner.setAdapter(cityAdapter);
				// Records the chosen index in the shared static field.
				provincePosition = position;
			}

			// Does nothing, so the city list keeps whatever row was last loaded.
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

}
