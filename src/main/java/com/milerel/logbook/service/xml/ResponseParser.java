/*
 * Parses one XML response stream into a DOM tree in the constructor, then offers parse methods
 * that each pull one kind of record out of that same tree: error messages, a driver, trips,
 * fuellings, a bounding box, cars, car makes and models, device key data and notifications. The
 * stream is read and closed during construction, and no method changes the tree, so the parse
 * methods can be called in any order and more than once. Each method finds elements by tag name
 * anywhere in the document and copies the text or attributes of named descendants into a model
 * object, converting numbers through AppUtils. If parsing failed, the tree is null and every
 * public method returns an empty list, a default object or null instead of throwing.
 */
package com.milerel.logbook.service.xml;

import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.service.car.AesKeyInfo;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarData2;
import com.milerel.logbook.service.car.CarModel;
import com.milerel.logbook.service.car.CarTag;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.data.DriverSummary;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.notification.NotificationSet;
import com.milerel.logbook.service.notification.Notification2;
import com.milerel.logbook.service.trip.RecentTripData;
import com.milerel.logbook.service.trip.TripSummary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResponseParser {
  /**
   * Stays null whenever parseDocument failed; every public method checks hasDocument before
   * touching it.
   */
  private Document doc;

  /**
   * Parsing failures are logged here rather than thrown, so the caller always gets a parser and
   * sees failure only as empty or default results. The stream is closed in the finally block
   * whether or not parsing succeeded.
   */
  public ResponseParser(InputStream xml) {
    try {
      doc = parseDocument(xml);
    } catch (IllegalStateException e) {
      Logger.logWarning("IllegalStateException:" + e.getMessage());
    } catch (Exception e) {
      Logger.logException(e);
    } finally {
      try {
        if (xml != null) {
          xml.close();
        }
      } catch (IOException e) {
        Logger.logWarning("IOException: " + e.getMessage());
      }
    }
  }

  private boolean hasDocument() {
    return (null != doc);
  }

  /**
   * Appends to the caller's list and returns that same list, so messages from several responses
   * can be collected in one place; with no document the list comes back unchanged.
   */
  public List<String> collectErrors(List<String> errors) {
    if (!hasDocument()) {
      return errors;
    }
    NodeList errorsList = doc.getElementsByTagName("errors");
    // Each errors element adds at most one message: its error text, else its reason text.
    for (int i = 0; i < errorsList.getLength(); i++) {
      Element errorNode = (Element) errorsList.item(i);
      String errorText = getTagText(errorNode, "error");
      if (AppUtils.isNullOrEmpty(errorText)) {
        errorText = getTagText(errorNode, "reason");
      }
      if (AppUtils.isNullOrEmpty(errorText)) {
        // The "*" tag name matches any descendant element, so the warning shows the text of the
        // first descendant element in document order.
        Logger.logWarning("Non handled tag: " + errorNode.getNodeName() + ", element: "
            + getTagText(errorNode, "*"));
      } else {
        errors.add(errorText);
      }
    }

    // The obd_errors path, with gps_errors as its fallback, runs only when the document has no
    // errors element at all. Example: two obd_errors elements, the first with error_descr "X" and
    // no error_id, the second with error_id "7" and error_line_list "L". Pass one adds "X" and
    // leaves id null. Pass two skips the description, adds "7", then adds "L" and stops, giving
    // [X, 7, L].
    if (0 == errorsList.getLength()) {
      NodeList obdErrorsList = doc.getElementsByTagName("obd_errors");
      if (0 == obdErrorsList.getLength()) {
        obdErrorsList = doc.getElementsByTagName("gps_errors");
      }
      String description = "";
      String id = "";
      for (int i = 0; i < obdErrorsList.getLength(); i++) {
        Element errorNode = (Element) obdErrorsList.item(i);
        // The first pass adds its description even when that value is null or empty; later passes
        // try again only while the description is still empty.
        if (AppUtils.isNullOrEmpty(description)) {
          description = getTagText(errorNode, "error_descr");
          errors.add(description);
        }
        if (AppUtils.isNullOrEmpty(id)) {
          id = getTagText(errorNode, "error_id");
          if (!AppUtils.isNullOrEmpty(id)) {
            errors.add(id);
          }
        }
        // The first element with a non-empty error_line_list ends the scan, after its description
        // and id have been handled.
        String errorList = getTagText(errorNode, "error_line_list");
        if (!AppUtils.isNullOrEmpty(errorList)) {
          errors.add(errorList);
          break;
        }
      }
    }
    return errors;
  }

  /**
   * Only the first driver element in the document is read; without one, the returned DriverData
   * keeps its defaults.
   */
  public DriverData parseDriver() {
    DriverData driver = new DriverData();
    if (!hasDocument()) {
      return driver;
    }
    NodeList driverList = doc.getElementsByTagName("driver");
    if (driverList.getLength() > 0) {
      Element driverNode = (Element) driverList.item(0);
      driver.setId(AppUtils.parseInt(getTagText(driverNode, "id")));
      driver.setName(getTagText(driverNode, "name"));
      driver.setDateOfBirth(getTagText(driverNode, "date_of_birth"));
      driver.setDrivingLicense(getTagText(driverNode, "driving_license"));
      driver.setPhoneNumber(getTagText(driverNode, "phone_number"));
      driver.setAddress(getTagText(driverNode, "address"));
      driver.setUserScore(AppUtils.parseInt(getTagText(driverNode, "user_score")));
    }
    return driver;
  }

  /**
   * Reads fields from the first trips element itself, unlike parseFirstTrip, which looks for a
   * trip inside it.
   */
  public TripSummary parseTrip() {
    TripSummary tripSummary = new TripSummary();
    if (!hasDocument()) {
      return tripSummary;
    }
    NodeList tripList = doc.getElementsByTagName("trips");
    if (tripList.getLength() > 0) {
      Element tripNode = (Element) tripList.item(0);
      tripSummary.setName(getTagText(tripNode, "trip_id"));
      tripSummary.setCarId(AppUtils.parseInt(getTagText(tripNode, "car_id")));
      tripSummary.setDriverId(AppUtils.parseInt(getTagText(tripNode, "driver_id")));
      tripSummary.setServerId(AppUtils.parseInt(getTagText(tripNode, "id")));
      tripSummary.setAccountId(AppUtils.parseInt(getTagText(tripNode, "account_id")));
      tripSummary.setCostCenterId(getTagText(tripNode, "cost_center_id"));
      tripSummary.setLooperScore(AppUtils.parseInt(getTagText(tripNode, "looper_score")));
      tripSummary.setAvgLooperScore(AppUtils.parseInt(getTagText(tripNode, "avg_looper_score")));
      tripSummary.setInfo(getTagText(tripNode, "info"));
      tripSummary.setPurpose(AppUtils.parseInt(getTagText(tripNode, "purpose")));
      tripSummary.setAllowanceLabel(getTagText(tripNode, "allowance"));
      // The unix_time text is passed on as the raw string, with no numeric conversion here.
      tripSummary.setStartTime(getTagText(tripNode, "unix_time"));
    }
    return tripSummary;
  }

  /**
   * One RecentTripData is built per recent_trip element, wherever it sits in the document.
   */
  public List<RecentTripData> parseRecentTrips() {
    List<RecentTripData> trips = new ArrayList<RecentTripData>();
    if (!hasDocument()) {
      return trips;
    }
    NodeList tripsList = doc.getElementsByTagName("recent_trip");
    for (int i = 0; i < tripsList.getLength(); i++) {
      Element tripsNode = (Element) tripsList.item(i);
      RecentTripData trip = toRecentTrip(tripsNode);
      if (trip != null) {
        trips.add(trip);
      }
    }
    // A fresh RecentTripData serves as the comparator. The list is sorted by its compare method
    // and then reversed, so it ends up in the opposite of that comparator's order.
    Collections.sort(trips, new RecentTripData());
    Collections.reverse(trips);
    return trips;
  }

  /**
   * Every fuelling element becomes one entry, in document order, with no sorting and no filtering
   * by id.
   */
  public List<FuellingData> parseFuellings() {
    List<FuellingData> fuellings = new ArrayList<FuellingData>();
    if (!hasDocument()) {
      return fuellings;
    }
    NodeList fuellingList = doc.getElementsByTagName("fuelling");
    for (int i = 0; i < fuellingList.getLength(); i++) {
      Element fuellingNode = (Element) fuellingList.item(i);
      FuellingData trip = toFuelling(fuellingNode);
      if (trip != null) {
        fuellings.add(trip);
      }
    }
    return fuellings;
  }

  /**
   * Returns null both when there is no document and when there is no trip_bbox element; callers
   * must check for null before indexing.
   */
  public double[] parseTripBbox() {
    if (!hasDocument()) {
      return null;
    }
    NodeList bboxList = doc.getElementsByTagName("trip_bbox");
    if (0 == bboxList.getLength()) {
      return null;
    }

    return toBoundingBox((Element) bboxList.item(0));
  }

  /**
   * Takes the first trips element, or the first trip element if there are no trips elements, and
   * reads the first trip element nested inside it.
   */
  public TripSummary parseFirstTrip() {
    TripSummary tripSummary = new TripSummary();
    if (!hasDocument()) {
      return tripSummary;
    }
    NodeList tripList1 = doc.getElementsByTagName("trips");
    if (0 == tripList1.getLength()) {
      tripList1 = doc.getElementsByTagName("trip");
    }
    if (tripList1.getLength() > 0) {
      Element tripNode1 = (Element) tripList1.item(0);
      // The search covers only descendants of the chosen element. If the fallback picked a trip
      // element with no nested trip, the summary keeps its defaults.
      NodeList tripList = tripNode1.getElementsByTagName("trip");
      if (tripList.getLength() > 0) {
        Element tripNode = (Element) tripList.item(0);
        tripSummary.setName(getTagText(tripNode, "trip_id"));
        tripSummary.setCarId(AppUtils.parseInt(getTagText(tripNode, "car_id")));
        tripSummary.setDriverId(AppUtils.parseInt(getTagText(tripNode, "driver_id")));
        tripSummary.setServerId(AppUtils.parseInt(getTagText(tripNode, "id")));
        tripSummary.setAccountId(AppUtils.parseInt(getTagText(tripNode, "account_id")));
      }
    }
    return tripSummary;
  }

  /**
   * The plural cars tag is tried only when no car element exists. The first match is mapped in
   * full by toCar.
   */
  public CarData parseCar() {
    if (!hasDocument()) {
      return new CarData();
    }
    NodeList carsList = doc.getElementsByTagName("car");
    if (carsList.getLength() <= 0) {
      carsList = doc.getElementsByTagName("cars");
    }
    if (carsList.getLength() > 0) {
      Element carNode = (Element) carsList.item(0);
      return toCar(carNode);
    }
    return new CarData();
  }

  /**
   * Uses the same car-then-cars fallback as parseCar, but maps every match.
   */
  public List<CarData> parseCars() {
    List<CarData> cars = new ArrayList<CarData>();
    if (!hasDocument()) {
      return cars;
    }
    NodeList carsList = doc.getElementsByTagName("car");
    if (carsList.getLength() <= 0) {
      carsList = doc.getElementsByTagName("cars");
    }
    for (int i = 0; i < carsList.getLength(); i++) {
      Element carNode = (Element) carsList.item(i);
      CarData car = toCar(carNode);
      // Entries whose parsed id is 0 are left out of the list.
      if (car.getId() != 0) {
        cars.add(car);
      }
    }
    return cars;
  }

  /**
   * Only the first msydevices element is read. The id goes through parseInt, and the other four
   * tags are stored as raw strings on the setters shown.
   */
  public AesKeyInfo parseMsyDevice() {
    AesKeyInfo device = new AesKeyInfo();

    if (!hasDocument()) {
      return device;
    }
    NodeList list = doc.getElementsByTagName("msydevices");
    if (list.getLength() > 0) {
      Element documentRootNode = (Element) list.item(0);
      device.setId(AppUtils.parseInt(getTagText(documentRootNode, "id")));
      device.setIv(getTagText(documentRootNode, "serial_number"));
      device.setSalt(getTagText(documentRootNode, "mac"));
      device.setKey(getTagText(documentRootNode, "aes"));
      device.setChecksum(getTagText(documentRootNode, "imei"));
    }
    return device;
  }

  /**
   * Uses the same pattern as parseCars: the singular tag first, the plural tag as fallback, and
   * makes whose parsed id is 0 are skipped.
   */
  public List<CarTag> parseCarMakes() {
    List<CarTag> carMakes = new ArrayList<CarTag>();
    if (!hasDocument()) {
      return carMakes;
    }
    NodeList carMakesList = doc.getElementsByTagName("car_make");
    if (carMakesList.getLength() <= 0) {
      carMakesList = doc.getElementsByTagName("car_makes");
    }
    for (int i = 0; i < carMakesList.getLength(); i++) {
      Element carMakeNode = (Element) carMakesList.item(i);
      CarTag carMake = toCarMake(carMakeNode);
      if (carMake.getTagId() != 0) {
        carMakes.add(carMake);
      }
    }
    return carMakes;
  }

  /**
   * Uses the same pattern as parseCarMakes, keyed on car_model and car_models. Models whose parsed
   * id is 0 are skipped.
   */
  public List<CarModel> parseCarModels() {
    List<CarModel> carModels = new ArrayList<CarModel>();
    if (!hasDocument()) {
      return carModels;
    }
    NodeList carModelsList = doc.getElementsByTagName("car_model");
    if (carModelsList.getLength() <= 0) {
      carModelsList = doc.getElementsByTagName("car_models");
    }
    for (int i = 0; i < carModelsList.getLength(); i++) {
      Element carModelNode = (Element) carModelsList.item(i);
      CarModel carModel = toCarModel(carModelNode);
      if (carModel.getId() != 0) {
        carModels.add(carModel);
      }
    }
    return carModels;
  }

  /**
   * The area comes from the circle attributes of the first resp_area inside the first
   * notifications element. With no resp_area, the set's area keeps whatever values NotificationSet
   * starts with.
   */
  public NotificationSet parseNotificationSet() {
    NotificationSet notificationSet = new NotificationSet();
    if (!hasDocument()) {
      return notificationSet;
    }
    NodeList notificationsList = doc.getElementsByTagName("notifications");
    if (notificationsList.getLength() > 0) {
      Element notificationsNode = (Element) notificationsList.item(0);
      NodeList responsePointsList = notificationsNode.getElementsByTagName("resp_area");
      if (responsePointsList.getLength() > 0) {
        Element respPointNode = (Element) responsePointsList.item(0);
        notificationSet.getArea().setLatitude(
            AppUtils.parseDouble(getTagAttribute(respPointNode, "circle", "lat")));
        notificationSet.getArea().setLongitude(
            AppUtils.parseDouble(getTagAttribute(respPointNode, "circle", "lon")));
        notificationSet.getArea().setRadius(
            AppUtils.parseInt(getTagAttribute(respPointNode, "circle", "radius")));
      }
      // The notification query runs over the whole document, not just the first notifications
      // element. Only non-null entries that pass isValid are kept.
      NodeList notificationList = doc.getElementsByTagName("notification");
      for (int i = 0; i < notificationList.getLength(); i++) {
        Element notificationNode = (Element) notificationList.item(i);
        Notification2 notification = parseNotification(notificationNode);
        if (notification != null && notification.isValid()) {
          notificationSet.getItems().add(notification);
        }
      }
    }
    return notificationSet;
  }

  /**
   * Returns an empty list unless at least one notifications element exists. On each pass the inner
   * query spans the whole document rather than the current notifications element.
   */
  public List<Notification2> parseNotifications() {
    List<Notification2> notifications = new ArrayList<Notification2>();
    if (!hasDocument()) {
      return notifications;
    }
    NodeList notificationsList = doc.getElementsByTagName("notifications");
    for (int i = 0; i < notificationsList.getLength(); i++) {
      NodeList notificationList = doc.getElementsByTagName("notification");
      for (int j = 0; j < notificationList.getLength(); j++) {
        Element notificationNode = (Element) notificationList.item(j);
        Notification2 notification = parseNotification(notificationNode);
        if (notification != null && notification.isValid()) {
          notifications.add(notification);
        }
      }
    }
    return notifications;
  }

  /**
   * Treats the first private_notifications element itself as the notification node. Returns null
   * when there is no document or no such element.
   */
  public Notification2 parsePrivateNotification() {
    if (!hasDocument()) {
      return null;
    }
    NodeList privateNotificationsList = doc.getElementsByTagName("private_notifications");
    if (privateNotificationsList.getLength() > 0) {
      Element notificationNode = (Element) privateNotificationsList.item(0);
      return parseNotification(notificationNode);
    }
    return null;
  }

  /**
   * Every value comes from the first matching descendant of the given element, so a missing tag
   * arrives as null before any AppUtils conversion.
   */
  private Notification2 parseNotification(Element notificationNode) {
    Notification2 notification = new Notification2();

    notification.setId(AppUtils.parseInt(getTagText(notificationNode, "id")));
    notification.setKind(AppUtils.parseInt(getTagText(notificationNode, "type")));
    notification.setSequence(AppUtils.parseInt(getTagText(notificationNode, "subtype")));
    notification.setRepeats(AppUtils.parseInt(getTagText(notificationNode, "priority")));
    notification.setEnabled(AppUtils.parseBoolean(getTagText(notificationNode, "trip_point")));
    notification.setTitle(getTagText(notificationNode, "title"));
    notification.setBody(getTagText(notificationNode, "description"));
    // The two URL tags use the full-text reader, so text split across several child nodes is
    // joined, and each piece goes through AppUtils.htmlToStringRaw.
    notification.setSummary(getTagFullText(notificationNode, "thumbnail_url"));
    notification.setSubtitle(getTagFullText(notificationNode, "checkout_url"));
    notification.setDistance(AppUtils.parseFloat(getTagText(notificationNode,
        "original_price_included")));
    notification.setSpeed(AppUtils.parseFloat(getTagText(notificationNode, "price_included")));
    // The begin and end times are attributes of the first valid descendant and are kept as raw
    // strings.
    notification.setStartTime(getTagAttribute(notificationNode, "valid", "begin"));
    notification.setEndTime(getTagAttribute(notificationNode, "valid", "end"));

    // Position and radius are attributes of the first circle descendant, not element text.
    notification.setLatitude(AppUtils.parseDouble(getTagAttribute(notificationNode, "circle", "lat")));
    notification.setLongitude(AppUtils.parseDouble(getTagAttribute(notificationNode, "circle", "lon")));
    notification.setPriority(AppUtils.parseInt(getTagAttribute(notificationNode, "circle", "radius")));
    return notification;
  }

  /**
   * Builds the full car record used by parseCar and parseCars. Every field is read from the first
   * matching descendant of carNode.
   */
  private CarData toCar(Element carNode) {
    CarData car = new CarData();
    car.setId(AppUtils.parseInt(getTagText(carNode, "id")));
    car.setMake(getTagText(carNode, "make"));
    car.setModel(getTagText(carNode, "model"));
    car.setTrim(getTagText(carNode, "nick_name"));
    car.setPlateNumber(getTagText(carNode, "plate"));

    car.setMileage(AppUtils.parseFloat(getTagText(carNode, "mileage")));
    car.setModelYear(AppUtils.parseInt(getTagText(carNode, "construction_year")));
    car.setEngineType(AppUtils.parseInt(getTagText(carNode, "fuel_type")));
    car.setEmissionClass(getTagText(carNode, "emission_class"));
    car.setCo2Emissions(getTagText(carNode, "co2_emissions"));
    car.setServiceDate(getTagText(carNode, "prev_service_date"));
    car.setServiceMiles(AppUtils.parseInt(getTagText(carNode, "prev_service_mileage")));
    car.setServiceInterval(AppUtils.parseInt(getTagText(carNode, "service_interval_mileage")));

    String str = getTagText(carNode, "start_stop");
    // Only a case-insensitive "true" sets the flag. "TRUE" counts, while "1", "yes", a missing tag
    // (null) or any other text gives false.
    boolean start_stop = "true".equalsIgnoreCase(str);
    car.setReady(start_stop);

    car.setVin(getTagText(carNode,"vin"));
    car.setPidMask(getTagText(carNode,"pidmask"));

    // The gear count and the eight gear ratios are parsed as ints, while engine size and fuel
    // correction are parsed as floats.
    car.setMaxGear(AppUtils.parseInt(getTagText(carNode, "biggest_gear")));
    car.setEngineSize(AppUtils.parseFloat(getTagText(carNode, "engine_size")));
    car.setFuelCorrection(AppUtils.parseFloat(getTagText(carNode, "fuel_rate_correction")));
    car.setGear1Ratio(AppUtils.parseInt(getTagText(carNode, "gear_1_ratio")));
    car.setGear2Ratio(AppUtils.parseInt(getTagText(carNode, "gear_2_ratio")));
    car.setGear3Ratio(AppUtils.parseInt(getTagText(carNode, "gear_3_ratio")));
    car.setGear4Ratio(AppUtils.parseInt(getTagText(carNode, "gear_4_ratio")));
    car.setGear5Ratio(AppUtils.parseInt(getTagText(carNode, "gear_5_ratio")));
    car.setGear6Ratio(AppUtils.parseInt(getTagText(carNode, "gear_6_ratio")));
    car.setGear7Ratio(AppUtils.parseInt(getTagText(carNode, "gear_7_ratio")));
    car.setGear8Ratio(AppUtils.parseInt(getTagText(carNode, "gear_8_ratio")));
    car.setReaderParam(getTagText(carNode,"gear_mask"));
    return car;
  }

  /**
   * Reduced car record built for the car nested in a recent trip. It reads only id, make, model,
   * nick_name and plate.
   */
  private CarData2 toCarSummary(Element carNode) {
    CarData2 car = new CarData2();
    car.setId(AppUtils.parseInt(getTagText(carNode, "id")));
    car.setMake(getTagText(carNode, "make"));
    car.setModel(getTagText(carNode, "model"));
    car.setTrim(getTagText(carNode, "nick_name"));
    car.setPlateNumber(getTagText(carNode, "plate"));
    return car;
  }

  /**
   * The make's id goes into tagId, which parseCarMakes uses to filter out id 0.
   */
  private CarTag toCarMake(Element carMakeNode) {
    CarTag carMake = new CarTag();
    carMake.setTagId(AppUtils.parseInt(getTagText(carMakeNode, "id")));
    carMake.setTagName(getTagText(carMakeNode, "make"));
    return carMake;
  }

  /**
   * The model keeps its make's id, so it can be matched to a CarTag from parseCarMakes.
   */
  private CarModel toCarModel(Element carModelNode) {
    CarModel carModel = new CarModel();

    carModel.setCarMakeId(AppUtils.parseInt(getTagText(carModelNode, "car_make_id")));
    carModel.setId(AppUtils.parseInt(getTagText(carModelNode, "id")));
    carModel.setModel(getTagText(carModelNode, "model"));
    return carModel;
  }

  private RecentTripData toRecentTrip(Element tripsNode) {
    RecentTripData trip = new RecentTripData();
    trip.setName(getTagText(tripsNode, "trip_id"));
    trip.setServerId(AppUtils.parseInt(getTagText(tripsNode, "id")));
    trip.setLooperScore(AppUtils.parseInt(getTagText(tripsNode, "looper_score")));
    trip.setAvgLooperScore(AppUtils.parseInt(getTagText(tripsNode, "avg_looper_score")));
    trip.setStartDate(getTagText(tripsNode, "start_time"));
    trip.setEndDate(getTagText(tripsNode, "stop_time"));
    // Example: a trip_distance of 12500 becomes 12.5 after the division below.
    float tripDistance = AppUtils.parseFloat(getTagText(tripsNode, "trip_distance"));
    // Distance is sent in metres
    tripDistance = tripDistance / 1000f;
    trip.setTripDistance(tripDistance);
    trip.setCarId(AppUtils.parseInt(getTagText(tripsNode, "car_id")));

    int cars = 0;
    // Only the first car nested in the trip is used; a trip without one keeps its default vehicle.
    NodeList children = tripsNode.getElementsByTagName("car");
    cars = children.getLength();

    if (cars > 0) {
      Element car = (Element) children.item(0);
      CarData2 carSummary = toCarSummary(car);
      trip.setVehicle(carSummary);
    }

    // Likewise, only the first nested driver is used, and it is stored as the trip's identity.
    children = tripsNode.getElementsByTagName("driver");
    int drivers = 0;
    drivers = children.getLength();
    if (drivers > 0) {
      Element driver = (Element) children.item(0);
      DriverSummary driverSummary = toDriverSummary(driver);
      trip.setIdentity(driverSummary);
    }

    trip.setDriverId(AppUtils.parseInt(getTagText(tripsNode, "driver_id")));
    trip.setPurpose(AppUtils.parseInt(getTagText(tripsNode, "purpose")));
    trip.setInfo(getTagText(tripsNode, "info"));
    trip.setAllowance(getTagText(tripsNode, "allowance"));
    trip.setFuelConsumption(AppUtils.parseFloat(getTagText(tripsNode, "fuel_consumption")));
    trip.setTotalConsumption(AppUtils.parseFloat(getTagText(tripsNode, "total_consumption")));
    trip.setAvgSpeed(AppUtils.parseFloat(getTagText(tripsNode, "avg_speed")));
    trip.setTopSpeed(AppUtils.parseInt(getTagText(tripsNode, "top_speed")));
    trip.setStartLatitude(AppUtils.parseDouble(getTagText(tripsNode, "start_lat")));
    trip.setStartLongitude(AppUtils.parseDouble(getTagText(tripsNode, "start_lon")));
    trip.setEndLatitude(AppUtils.parseDouble(getTagText(tripsNode, "end_lat")));
    trip.setEndLongitude(AppUtils.parseDouble(getTagText(tripsNode, "end_lon")));

    trip.setEngineBrakingCount(AppUtils.parseInt(getTagText(tripsNode, "engine_braking_count")));
    trip.setEngineBrakingTime(AppUtils.parseInt(getTagText(tripsNode, "engine_braking_time")));
    trip.setStopsCount(AppUtils.parseInt(getTagText(tripsNode, "stops_count")));
    trip.setIdlingTime(AppUtils.parseInt(getTagText(tripsNode, "idling_time")));
    trip.setHeavyAccelerationCount(AppUtils.parseInt(getTagText(tripsNode, "heavy_acceleration_count")));
    trip.setHeavyBrakingCount(AppUtils.parseInt(getTagText(tripsNode, "heavy_braking_count")));
    trip.setAverageRpm(AppUtils.parseInt(getTagText(tripsNode, "average_rpm")));

    return trip;
  }

  /**
   * Ids are kept as strings here, unlike most other parsers in this class, which convert ids to
   * int.
   */
  private FuellingData toFuelling(Element element) {
    FuellingData fuelling = new FuellingData();
    if (!hasDocument()) {
      return fuelling;
    }
    fuelling.setId(getTagText(element, "id"));
    fuelling.setCarId(getTagText(element, "car_id"));
    fuelling.setDriverId(getTagText(element, "driver_id"));
    fuelling.setMileage(AppUtils.parseFloat(getTagText(element, "mileage")));
    String str = getTagText(element, "full_tank");
    // Uses the same case-insensitive rule as start_stop in toCar: anything other than "true",
    // including a missing tag, gives false.
    boolean full_tank = "true".equalsIgnoreCase(str);
    fuelling.setFullTank(full_tank);
    fuelling.setFuelType(getTagText(element, "pa_type"));
    fuelling.setTotalCost(AppUtils.parseFloat(getTagText(element, "sum")));
    fuelling.setTotalLitres(AppUtils.parseFloat(getTagText(element, "volume")));
    fuelling.setDate(getTagText(element, "unix_time"));
    return fuelling;
  }

  /**
   * The driver id is stored through setTimestamp and the name through setText.
   */
  private DriverSummary toDriverSummary(Element driverNode) {
    DriverSummary driver = new DriverSummary();
    driver.setTimestamp(AppUtils.parseInt(getTagText(driverNode, "id")));
    driver.setText(getTagText(driverNode, "name"));
    return driver;
  }

  /**
   * The array order is [min_x, max_x, min_y, max_y]. Each value is parsed as a float and widened
   * to double.
   */
  private double[] toBoundingBox(Element bboxNode) {
    if (!hasDocument()) {
      return null;
    }
    double bbox[] = new double[4];
    bbox[0] = AppUtils.parseFloat(getTagText(bboxNode, "min_x"));
    bbox[1] = AppUtils.parseFloat(getTagText(bboxNode, "max_x"));
    bbox[2] = AppUtils.parseFloat(getTagText(bboxNode, "min_y"));
    bbox[3] = AppUtils.parseFloat(getTagText(bboxNode, "max_y"));

    return bbox;
  }

  /**
   * Returns the text of the first descendant with that tag, at any depth and in document order, or
   * null when there is none. A nested element with the same name that appears earlier therefore
   * wins over a later direct child.
   */
  private String getTagText(Element element, String tagName) {
    NodeList tagList = element.getElementsByTagName(tagName);
    if (tagList.getLength() > 0) {
      return getNodeText(tagList.item(0));
    }
    return null;
  }

  private String getTagFullText(Element element, String tagName) {
    NodeList tagList = element.getElementsByTagName(tagName);
    if (tagList.getLength() > 0) {
      return getNodeFullText(tagList.item(0));
    }
    return null;
  }

  /**
   * Returns the value of the first direct text child and skips any element or comment children
   * before it. It returns null for an empty element or one that holds only child elements.
   */
  private String getNodeText(Node node) {
    String nodeText = null;
    if (null != node) {
      if (node.hasChildNodes()) {
        Node child = node.getFirstChild();
        while (child != null) {
          // 3 is a text node
          if (child.getNodeType() == 3) {
            nodeText = child.getNodeValue();
            break;
          } else {
            child = child.getNextSibling();
          }
        }
      }
    }
    return nodeText;
  }

  /**
   * Unlike getNodeText, joins the values of all direct children. It returns null when the node has
   * no children, so an empty tag gives null rather than an empty string.
   */
  private String getNodeFullText(Node node) {
    String nodeText = null;
    if (null != node) {
      if (node.hasChildNodes()) {
        NodeList child = node.getChildNodes();
        StringBuilder newText = new StringBuilder();
        int len = child.getLength();
        for (int i = 0; i < len; i++) {
          Node childNode = child.item(i);
          String value = AppUtils.htmlToStringRaw(childNode.getNodeValue());
          newText.append(value);
        }
        nodeText = newText.toString();
      }
    }
    return nodeText;
  }

  /**
   * Reads the attribute from the first descendant with that tag name. Returns null when no such
   * descendant exists.
   */
  private String getTagAttribute(Element element, String tagName, String attributeName) {
    NodeList tagList = element.getElementsByTagName(tagName);
    if (tagList.getLength() > 0) {
      return getAttribute(tagList.item(0), attributeName);
    }
    return null;
  }

  /**
   * Returns null both when the node has no attributes and when the named attribute is absent.
   */
  private String getAttribute(Node node, String attribute) {
    NamedNodeMap attributes = node.getAttributes();
    if (attributes.getLength() > 0) {
      Node nameNode = attributes.getNamedItem(attribute);
      if (nameNode == null) {
        return null;
      }
      return nameNode.getNodeValue();
    }
    return null;
  }

  /**
   * Builds a DOM tree from the raw stream. Returns null on any failure, after logging it.
   */
  private Document parseDocument(InputStream xml) {
    Document document = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // Do not resolve external entities from the response
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // The parser does not support these features
    }
    DocumentBuilder builder;
    try {
      builder = factory.newDocumentBuilder();
      // Handing the parser a byte stream, rather than a character reader, lets it take the
      // encoding from the XML declaration.
      InputSource is = new InputSource();
      is.setByteStream(xml);
      document = builder.parse(is);
    } catch (Exception e) {
      Logger.logException(e);
    } finally {
      // The stream is closed here whether parsing succeeded or failed.
      try {
        if (xml != null) {
          xml.close();
        }
      } catch (IOException e) {
        Logger.logWarning("IOException: " + e.getMessage());
      }
    }
    return document;
  }
}
