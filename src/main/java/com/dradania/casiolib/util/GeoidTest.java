/*
 * Computes a geoid height at each of 200 fixed named points and writes the results to a CSV file
 * in the app-specific external files directory. getInstance builds the single instance once, and
 * its constructor fills the point list and stores the context. run first copies the "egm96-15.pgm"
 * asset into internal storage through getAssetFile. It then passes that file with each point's
 * latitude and longitude to GeographicLib.getGeoidHeight, rounds the value to five decimals and
 * writes one row per point. The outcome is reported through Log output and a Toast.
 */
package com.dradania.casiolib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dradania.geographiclib.GeographicLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("SdCardPath")
public class GeoidTest {
	/**
	 * Tag passed to every Log call in this class, so all of its output can be filtered under one
	 * name.
	 */
	private static final String TAG = "GeoidTest";

    /**
     * The single shared instance, created lazily on the first getInstance call and never replaced
     * afterwards.
     */
    private static GeoidTest mInstance = null;
    /**
     * Context kept statically by the constructor; getAssetFile uses it for the assets and the
     * internal files directory, and run uses it for the external files directory and for Toasts.
     */
    private static Context mContext;

	// Item1「都市名」
	// Item2「緯度」
	// Item3「経度」
	private List<TestData> TestDataList;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance; the context argument is used only on that first call and ignored on every
     * later call.
     */
    public static synchronized GeoidTest getInstance(Context context){
        if (null == mInstance) {
			mInstance = new GeoidTest(context);
        }

		return mInstance;
	}


	/**
	 * Builds the fixed list of named points and stores the context; being private, it is reached
	 * only through getInstance.
	 */
	@SuppressLint("SdCardPath")
	private GeoidTest(Context context) {
		// Item1「都市名」
		// Item2「緯度」
		// Item3「経度」
		TestData t01 = new TestData("バチカン",41.9032822,12.4533865);
		// Coordinates are signed decimal degrees: southern latitudes and western longitudes are
		// negative, as in this entry at -19.0659877, -169.9136254.
		TestData t02 = new TestData("アロフィ",-19.0659877,-169.9136254);
		TestData t03 = new TestData("サンマリノ",43.9360958,12.4417702);
		TestData t04 = new TestData("ファドーツ",47.1337238,9.5166695);
		TestData t05 = new TestData("ルクセンブルク",49.6116604,6.1300028);
		TestData t06 = new TestData("パリキール",6.9166437,158.1499743);
		TestData t07 = new TestData("マジュロ",7.1030043,171.3800002);
		TestData t08 = new TestData("フナフティ",-8.516652,179.2166471);
		TestData t09 = new TestData("マルキョク",7.4873962,134.6265485);
		TestData t10 = new TestData("モナコ",43.7396457,7.4069132);
		TestData t11 = new TestData("タラワ",1.3381875,173.0175708);
		TestData t12 = new TestData("モロニ",-11.7041577,43.2402441);
		TestData t13 = new TestData("アンドララベリャ",42.5000014,1.516486);
		TestData t14 = new TestData("アバルア",-21.1962256,-159.7854367);
		TestData t15 = new TestData("ポートオブスペイン",10.6519971,-61.5170309);
		TestData t16 = new TestData("キガリ",-1.9516442,30.0585859);
		TestData t17 = new TestData("ムババーネ",-26.3166508,31.1333345);
		TestData t18 = new TestData("ジュバ",4.8299752,31.5800256);
		TestData t19 = new TestData("リュブリャナ",46.0552883,14.514969);
		TestData t20 = new TestData("ブラチスラバ",48.1500183,17.1169808);
		TestData t21 = new TestData("ドーハ",25.286556,51.5329679);
		TestData t22 = new TestData("ポドゴリツァ",42.4659725,19.2663069);
		TestData t23 = new TestData("ベルン",46.9166828,7.4669755);
		TestData t24 = new TestData("プリシュティナ",42.6667096,21.1659843);
		TestData t25 = new TestData("ロゾー",15.3010156,-61.387013);
		TestData t26 = new TestData("ジブチ",11.5950145,43.1480017);
		TestData t27 = new TestData("バンジュール",13.4538765,-16.5917015);
		TestData t28 = new TestData("スコピエ",42.0000061,21.4334615);
		TestData t29 = new TestData("ブリッジタウン",13.1020026,-59.6165267);
		TestData t30 = new TestData("ブジュンブラ",-3.3760872,29.3600061);
		TestData t31 = new TestData("キングスタウン",13.1482788,-61.2120624);
		TestData t32 = new TestData("カストリーズ",14.0019735,-61.0000082);
		TestData t33 = new TestData("バセテール",17.3020305,-62.7170093);
		TestData t34 = new TestData("ポートルイス",-20.1666386,57.4999939);
		TestData t35 = new TestData("セントジョージズ",12.0526334,-61.7416432);
		TestData t36 = new TestData("マナーマ",26.2361363,50.5830517);
		TestData t37 = new TestData("セントジョンズ",17.1180365,-61.8500338);
		TestData t38 = new TestData("モンテビデオ",-34.8560957,-56.1729981);
		TestData t39 = new TestData("ロメ",6.1338829,1.2208113);
		TestData t40 = new TestData("チュニス",36.8027781,10.1796781);
		TestData t41 = new TestData("アブダビ",24.4666836,54.3665934);
		TestData t42 = new TestData("アシガバット",37.9499949,58.3832991);
		TestData t43 = new TestData("ルサカ",-15.4146984,28.2813817);
		TestData t44 = new TestData("ハラレ",-17.8158438,31.0427636);
		TestData t45 = new TestData("ディリ",-8.5593884,125.5794559);
		TestData t46 = new TestData("ポートビラ",-17.7333504,168.3166406);
		TestData t47 = new TestData("テグシガルパ",14.1039908,-87.2194752);
		TestData t48 = new TestData("ジョージタウン",6.8019737,-58.1670286);
		TestData t49 = new TestData("レイキャビク",64.1500236,-21.9500145);
		TestData t50 = new TestData("ポルトープランス",18.5429705,-72.3379804);
		TestData t51 = new TestData("カンパラ",0.3186048,32.5813777);
		TestData t52 = new TestData("パラマリボ",5.8350301,-55.1670309);
		TestData t53 = new TestData("ニアメ",13.5186518,2.1147102);
		TestData t54 = new TestData("ドゥシャンベ",38.5600352,68.7738794);
		TestData t55 = new TestData("アスンシオン",-25.2944571,-57.643451);
		TestData t56 = new TestData("マナグア",12.1549624,-86.2704375);
		TestData t57 = new TestData("フリータウン",8.4719573,-13.2361616);
		TestData t58 = new TestData("イスラマバード",33.68936848,73.08063018);
		TestData t59 = new TestData("カトマンズ",27.7186378,85.3146964);
		TestData t60 = new TestData("プレトリア",-25.7049747,28.2274832);
		TestData t61 = new TestData("ポートモレスビー",-9.4647078,147.1925036);
		TestData t62 = new TestData("ホニアラ",-9.4379943,159.9497657);
		TestData t63 = new TestData("パナマシティ",8.969963,-79.534983);
		TestData t64 = new TestData("ラバト",34.0253073,-6.8364082);
		TestData t65 = new TestData("キシナウ",47.0050236,28.8577111);
		TestData t66 = new TestData("マプト",-25.9533316,32.5872171);
		TestData t67 = new TestData("モガディシュ",2.0686272,45.3647318);
		TestData t68 = new TestData("マスカット",23.6133248,58.5933121);
		TestData t69 = new TestData("スリジャヤワルダナプラコッテ",6.885989744,79.89784844);
		TestData t70 = new TestData("ウランバートル",47.9186193,106.9146699);
		TestData t71 = new TestData("ウィントフック",-22.5700061,17.0835461);
		TestData t72 = new TestData("アブジャ",9.085279,7.5313821);
		TestData t73 = new TestData("ビサウ",11.8650238,-15.5983608);
		TestData t74 = new TestData("アンマン",31.9519711,35.9313541);
		TestData t75 = new TestData("ビリニュス",54.6833663,25.3166353);
		TestData t76 = new TestData("リガ",56.9500238,24.0999654);
		TestData t77 = new TestData("ビシュケク",42.8750253,74.5832584);
		TestData t78 = new TestData("マセル",-29.3166744,27.4832731);
		TestData t79 = new TestData("アンタナナリボ",-18.9146915,47.514678);
		TestData t80 = new TestData("キト",-0.2130423,-78.501997);
		TestData t81 = new TestData("サンホセ",9.9369583,-84.0859972);
		TestData t82 = new TestData("サンサルバドル",13.7119475,-89.2049871);
		TestData t83 = new TestData("キングストン",17.9770766,-76.7674337);
		TestData t84 = new TestData("ンジャメナ",12.1150424,15.0472025);
		TestData t85 = new TestData("マラボ",3.7500153,8.7832775);
		TestData t86 = new TestData("アスマラ",15.3333393,38.9333235);
		TestData t87 = new TestData("ザグレブ",45.8000067,15.9999947);
		TestData t88 = new TestData("タリン",59.4338774,24.7280407);
		TestData t89 = new TestData("リロングウェ",-13.9832951,33.783302);
		TestData t90 = new TestData("グアテマラシティ",14.6230805,-90.5289114);
		TestData t91 = new TestData("リーブルビル",0.3853886,9.457965);
		TestData t92 = new TestData("スバ",-18.1330159,178.4417073);
		TestData t93 = new TestData("ヌアクショット",18.086427,-15.9753404);
		TestData t94 = new TestData("バマコ",12.6519605,-8.001985);
		TestData t95 = new TestData("ベイルート",33.873921,35.5077624);
		TestData t96 = new TestData("トビリシ",41.7269558,44.7888496);
		TestData t97 = new TestData("アスタナ",51.1811253,71.4277742);
		TestData t98 = new TestData("ビエンチャン",17.9666927,102.59998);
		TestData t99 = new TestData("ブラザビル",-4.2572399,15.2827436);
		TestData t100 = new TestData("コナクリ",9.5334687,-13.6821809);
		TestData t101 = new TestData("ヤムスクロ",6.818381,-5.2755026);
		TestData t102 = new TestData("オタワ",45.4186427,-75.7019612);
		TestData t103 = new TestData("ベオグラード",44.8205913,20.4660448);
		TestData t104 = new TestData("バンダルスリブガワン",4.8833311,114.9332841);
		TestData t105 = new TestData("ベルモパン",17.2520335,-88.767073);
		TestData t106 = new TestData("バンギ",4.3666443,18.5582881);
		TestData t107 = new TestData("ヤウンデ",3.8686465,11.5147049);
		TestData t108 = new TestData("ティラナ",41.3275407,19.818883);
		TestData t109 = new TestData("エレバン",40.1830966,44.5116055);
		TestData t110 = new TestData("バクー",40.3972179,49.8602713);
		TestData t111 = new TestData("プノンペン",11.551976,104.9146886);
		TestData t112 = new TestData("ラパス",-16.4960278,-68.151931);
		TestData t113 = new TestData("ポルトノボ",6.487947861,2.615622773);
		TestData t114 = new TestData("ソフィア",42.6852953,23.3147082);
		TestData t115 = new TestData("ミンスク",53.9019233,27.5646813);
		TestData t116 = new TestData("ティンプー",27.4729859,89.639014);
		TestData t117 = new TestData("ハボローネ",-24.6463135,25.9119478);
		TestData t118 = new TestData("キャンベラ",-35.2830285,149.1290262);
		TestData t119 = new TestData("ワガドゥグー",12.3722618,-1.5266696);
		TestData t120 = new TestData("サラエボ",43.8500224,18.3830017);
		TestData t121 = new TestData("ネーピードー",19.7685029,96.1166727);
		TestData t122 = new TestData("ヌクアロファ",-21.1385124,-175.2205645);
		TestData t123 = new TestData("ビクトリア",-4.6166317,55.4499898);
		TestData t124 = new TestData("サントメ",0.3334021,6.7333252);
		TestData t125 = new TestData("アピア",-13.841545,-171.7386416);
		TestData t126 = new TestData("バレッタ",35.8997325,14.5147107);
		TestData t127 = new TestData("マレ",4.1667082,73.4999475);
		TestData t128 = new TestData("エルサレム",31.7784078,35.2066259);
		TestData t129 = new TestData("プライア",14.916698,-23.5166889);
		TestData t130 = new TestData("ナッソー",25.0833901,-77.3500438);
		TestData t131 = new TestData("ニコシア",35.1666765,33.3666349);
		TestData t132 = new TestData("ウェリントン",-41.2999879,174.7832659);
		TestData t133 = new TestData("ハノイ",21.0352731,105.8480683);
		TestData t134 = new TestData("アンカラ",39.9291844,32.8624458);
		TestData t135 = new TestData("ブダペスト",47.5019522,19.0813748);
		TestData t136 = new TestData("サヌア",15.3566792,44.2046475);
		TestData t137 = new TestData("ブカレスト",44.4353177,26.0980008);
		TestData t138 = new TestData("ダマスカス",33.5019799,36.29805);
		TestData t139 = new TestData("リスボン",38.7246687,-9.1468122);
		TestData t140 = new TestData("ハルツーム",15.5900241,32.5322334);
		TestData t141 = new TestData("オスロ",59.9186361,10.7480333);
		TestData t142 = new TestData("ワルシャワ",52.23087197,21.00534674);
		TestData t143 = new TestData("ピョンヤン",39.0213846,125.7527449);
		TestData t144 = new TestData("ダルエスサラーム",-6.7980667,39.266396);
		TestData t145 = new TestData("ダブリン",53.34673125,-6.256979517);
		TestData t146 = new TestData("モンロビア",6.3145816,-10.7996604);
		TestData t147 = new TestData("クアラルンプール",3.1686117,101.6980374);
		TestData t148 = new TestData("ハバナ",23.1339047,-82.366128);
		TestData t149 = new TestData("プラハ",50.0852829,14.4640339);
		TestData t150 = new TestData("クウェート",29.3716635,47.9763553);
		TestData t151 = new TestData("サントドミンゴ",18.4720187,-69.9020309);
		TestData t152 = new TestData("アクラ",5.5519805,-0.2186616);
		TestData t153 = new TestData("トリポリ",32.8925,13.1800118);
		TestData t154 = new TestData("ヘルシンキ",60.16380385,24.93245691);
		TestData t155 = new TestData("コペンハーゲン",55.68051,12.5615399);
		TestData t156 = new TestData("ブラジリア",-15.7813944,-47.9179981);
		TestData t157 = new TestData("ブリュッセル",50.8352629,4.3313707);
		TestData t158 = new TestData("ダッカ",23.7250056,90.4066336);
		TestData t159 = new TestData("ルアンダ",-8.8363403,13.2324812);
		TestData t160 = new TestData("アルジェ",36.7650107,3.0486067);
		TestData t161 = new TestData("カラカス",10.5029444,-66.9189831);
		TestData t162 = new TestData("キーウ",50.4353132,30.5146821);
		TestData t163 = new TestData("タシケント",41.3136477,69.292987);
		TestData t164 = new TestData("マドリード",40.4019721,-3.6852975);
		TestData t165 = new TestData("ストックホルム",59.3241272,18.06630017);
		TestData t166 = new TestData("バンコク",13.7519451,100.5146988);
		TestData t167 = new TestData("リマ",-12.0460668,-77.052008);
		TestData t168 = new TestData("ダカール",14.7177776,-17.475076);
		TestData t169 = new TestData("アムステルダム",52.3519145,4.9146943);
		TestData t170 = new TestData("ソウル",37.568295,126.9977851);
		TestData t171 = new TestData("マニラ",14.6061048,120.9802713);
		TestData t172 = new TestData("ベルリン",52.5237645,13.3996028);
		TestData t173 = new TestData("キンシャサ",-4.3277782,15.313026);
		TestData t174 = new TestData("デリー",28.600023,77.19998);
		TestData t175 = new TestData("アテネ",37.9852721,23.7313752);
		TestData t176 = new TestData("バグダッド",33.3405944,44.3919229);
		TestData t177 = new TestData("アディスアベバ",9.0352562,38.6980586);
		TestData t178 = new TestData("テヘラン",35.6738886,51.4223982);
		TestData t179 = new TestData("ブエノスアイレス",-34.61071459, -58.43251269);
		TestData t180 = new TestData("カブール",34.5186361,69.1813142);
		TestData t181 = new TestData("ウィーン",48.2019611,16.3646931);
		TestData t182 = new TestData("ワシントンD.C.",38.9014952,-77.0113644);
		TestData t183 = new TestData("ロンドン",51.5019406,-0.1186677);
		TestData t184 = new TestData("リヤド",24.642779,46.7707958);
		TestData t185 = new TestData("モスクワ",55.75411,37.613577);
		TestData t186 = new TestData("メキシコシティ",19.4443883,-99.1329341);
		TestData t187 = new TestData("ローマ",41.8979015,12.4813126);
		TestData t188 = new TestData("ペキン",39.90172031,116.3942009);
		TestData t189 = new TestData("ナイロビ",-1.2814009,36.814711);
		TestData t190 = new TestData("ジャカルタ",-6.1724718,106.8274918);
		TestData t191 = new TestData("ボゴタ",4.5983694,-74.0852898);
		TestData t192 = new TestData("カイロ",30.0519062,31.2480224);
		TestData t193 = new TestData("東京",35.6869628,139.7494616);
		TestData t194 = new TestData("パリ",48.85809232,2.352992462);
		TestData t195 = new TestData("サンティアゴ",-33.448068,-70.6689867);
		TestData t196 = new TestData("シンガポール",1.2949793,103.8538748);
		TestData t197 = new TestData("ヤレン",-0.544730303,166.9210079);

		// The last three entries have Latin-letter names and three-decimal coordinates; this one
		// and t200 "Tokyo" sit near t193 but at different points, so each gets its own row.
		TestData t198 = new TestData("Hamura", 35.774, 139.312);
		TestData t199 = new TestData("Tachikawa", 35.697, 139.413);
		TestData t200 = new TestData("Tokyo", 35.681, 139.766);


		// Array order becomes the CSV row order; a TestData variable created above but left out of
		// this array never reaches the output.
		TestData[] TestDatas = {
			t01,t02,t03,t04,t05
			,t06,t07,t08,t09,t10
			,t11,t12,t13,t14,t15
			,t16,t17,t18,t19,t20
			,t21,t22,t23,t24,t25
			,t26,t27,t28,t29,t30
			,t31,t32,t33,t34,t35
			,t36,t37,t38,t39,t40
			,t41,t42,t43,t44,t45
			,t46,t47,t48,t49,t50
			,t51,t52,t53,t54,t55
			,t56,t57,t58,t59,t60
			,t61,t62,t63,t64,t65
			,t66,t67,t68,t69,t70
			,t71,t72,t73,t74,t75
			,t76,t77,t78,t79,t80
			,t81,t82,t83,t84,t85
			,t86,t87,t88,t89,t90
			,t91,t92,t93,t94,t95
			,t96,t97,t98,t99,t100
			,t101,t102,t103,t104,t105
			,t106,t107,t108,t109,t110
			,t111,t112,t113,t114,t115
			,t116,t117,t118,t119,t120
			,t121,t122,t123,t124,t125
			,t126,t127,t128,t129,t130
			,t131,t132,t133,t134,t135
			,t136,t137,t138,t139,t140
			,t141,t142,t143,t144,t145
			,t146,t147,t148,t149,t150
			,t151,t152,t153,t154,t155
			,t156,t157,t158,t159,t160
			,t161,t162,t163,t164,t165
			,t166,t167,t168,t169,t170
			,t171,t172,t173,t174,t175
			,t176,t177,t178,t179,t180
			,t181,t182,t183,t184,t185
			,t186,t187,t188,t189,t190
			,t191,t192,t193,t194,t195
			,t196,t197,t198,t199,t200
		};

		// Copies the fixed-size Arrays.asList view into an ArrayList, keeping the same order.
		TestDataList = new ArrayList<>(Arrays.asList(TestDatas));

		// Stored only when the instance is first built, which is why later getInstance arguments
		// have no effect.
		GeoidTest.mContext = context;
	}

	/**
	 * アセットファイルをファイルシステムにコピー（未コピー時のみ）
	 */
	private File getAssetFile(String inAssetfile){
		// The copy goes into the internal files directory under the same name as the asset.
		File f = new File(mContext.getFilesDir(),inAssetfile);

		// An existing file is returned as is, without comparing it to the asset, so only the first
		// successful call does the copying.
		if (!f.exists()) {
			// try-with-resources closes both streams before the catch block runs, so the delete
			// there acts on a file that is no longer open for writing.
			try (InputStream in = mContext.getAssets().open(inAssetfile);
				 FileOutputStream out = new FileOutputStream(f)) {
				// Copies in 1024-byte chunks; for example, a 3000-byte asset takes reads of 1024,
				// 1024 and 952 bytes, and the next read returns -1.
				byte[] b = new byte[1024];
				int len;

				// read returns -1 at end of stream, which ends the loop; only the len bytes
				// actually read are written from the buffer.
				while ((len = in.read(b)) > 0) {
					out.write(b, 0, len);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A partial copy is removed so that a later call copies the asset again.
				//noinspection ResultOfMethodCallIgnored
				f.delete();
				// A null return means the asset could not be opened or copied. run() reports an
				// error and returns when it gets null.
				return null;
			}
		}

		// Either the freshly copied file or the one already present from an earlier call.
		return f;
	}

	/**
	 * Writes the CSV and reports the outcome only through Log and a Toast, with no return value.
	 * Toast.makeText needs a thread with a Looper, such as the main thread, and the height lookups
	 * for all 200 points run on the calling thread.
	 */
	public void run(){
		Log.d(TAG,"run()");

		// A null result ends the run before any output file is created or touched.
		File egmFile = getAssetFile("egm96-15.pgm");
		Log.d(TAG,"egmFile="+egmFile);
		if (egmFile == null) {
			Log.e(TAG, "GeoTest Error! egmFile=null");
			Toast.makeText(mContext, "GeoTest Error!", Toast.LENGTH_SHORT).show();
			return;
		}
		Log.d(TAG,"egmFile.exists()="+egmFile.exists());

		try {
			// path1 and path2 are only logged; the CSV goes under path3.
			String path1 = mContext.getFilesDir().getPath(); // /data/user/0/<package>/files
			String path2 = Environment.getExternalStorageDirectory().getPath(); // /storage/emulated/0

			// If getExternalFilesDir returns null, requireNonNull throws, the catch below shows
			// the error Toast, and no CSV is written.
			@SuppressLint("SdCardPath")
			String path3 = Objects.requireNonNull(mContext.getExternalFilesDir("")).getPath(); // /storage/emulated/0/Android/data/<package>/files

			Log.d(TAG,"path1="+path1);
			Log.d(TAG,"path2="+path2);
			Log.d(TAG,"path3="+path3);

			String filePath = path3+"/GeoidTestOut.csv";
			// The false flag truncates the file, so each run replaces the previous
			// GeoidTestOut.csv instead of appending to it.
			FileWriter wfw = new FileWriter(filePath, false);
			// Buffered, so rows may stay in memory until the close call below flushes them to the
			// file.
			PrintWriter pw = new PrintWriter(new BufferedWriter(wfw));

			// CSVヘッダーを書き込み
			pw.print("都市名");
			// The header order (name, height, latitude, longitude) must match the print order
			// inside the loop, or the columns will be mislabelled.
			pw.print(",");
			pw.print("高度");
			pw.print(",");
			pw.print("緯度");
			pw.print(",");
			pw.print("経度");
			pw.println();

			// One row per point, in the order the constructor listed them.
			for (TestData t : TestDataList) {

				//ジオイドの高さをnew BigDecimalで小数点以下5桁で丸める
				double rawGeoidHeight = GeographicLib.getGeoidHeight(egmFile,t.mLat,t.mLng);
				// new BigDecimal(double) uses the exact binary value of the double, and HALF_UP
				// then keeps five decimals; for example, 36.7123461 becomes 36.71235 and
				// 36.7123449 becomes 36.71234.
				double geoidHeight = new BigDecimal(rawGeoidHeight).setScale(5,RoundingMode.HALF_UP).doubleValue();

				// Logging the raw value next to the rounded one shows how much the rounding
				// changed each result.
				Log.d(TAG,"rawHeight="+rawGeoidHeight+" height="+geoidHeight+","+t.mName+","+t.mLat+","+t.mLng);

				//CSV
				pw.print(t.mName);
				// Fields are written without quoting, so a name containing a comma would push the
				// later values into the wrong columns; none of the current names contain one.
				pw.print(",");
				// Printed through the double's string form, so trailing zeros after rounding are
				// dropped: a rounded 36.70000 appears as 36.7.
				pw.print(geoidHeight);
				pw.print(",");
				pw.print(t.mLat);
				pw.print(",");
				pw.print(t.mLng);
				pw.println();
			}
		
			// Closing flushes the buffered rows and closes the underlying FileWriter; the rows may
			// not all reach the file before this point.
			pw.close();

			Log.d(TAG,"GeoTestOutput OK!");

			// The success Toast appears only after the file has been closed.
			Toast.makeText(mContext, "GeoTestOutput OK!", Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			// Any exception in the block ends the run here with the error Toast, whether it comes
			// from the path lookup, from creating the file or from a height lookup.
			e.printStackTrace();
			Log.e(TAG, "GeoTest Error! e="+e.toString());
			Toast.makeText(mContext, "GeoTest Error!", Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * A non-static inner class, so each instance also holds a reference to its enclosing
	 * GeoidTest; run reads the package-private fields directly.
	 */
	public class TestData {
		String mName;
		double mLat;
		double mLng;

		/**
		 * Stores the values as given, with no check that the latitude lies within ±90 or the
		 * longitude within ±180.
		 */
		public TestData(String name,double lat,double lng){
			mName = name;
			mLat = lat;
			mLng = lng;
		}
	}

}
